/*
 * Helpers for accounts whose receive HostAuth row has protocol "hux_imap", found by
 * getHuxAccountIds, which most other methods call first. buildHuxAccountMapTbl refills three
 * process-wide static caches (account id to Account, email address to account id, mailbox id to
 * Mailbox), and the plain getters only read them, so they return null or -1 until it has run.
 * createSystemFolders inserts an account's system mailboxes, then copies visible limits, sync keys
 * and highestModSeq from existing hux accounts onto them, handling trash apart from the other
 * mailboxes. The rest converts message cursors into UID strings, maps server folder names, checks
 * the cellular network and writes one mailbox column.
 */
package com.motorola.huxemail.utilities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.HostAuth;
import com.motorola.emailcommon.provider.Mailbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/* Hux-specific utility functions */
public class HuxEmailUtils {
	private static final String TAG = "HuxEmailUtils";
	/**
	 * Keyed by the address from each cached Account and filled only from mAccountIdToAccountMap,
	 * so it is never fuller than that map.
	 */
	private static HashMap<String, Long> mEmailIdToAccountIdMap = new HashMap<String, Long>();
	private static HashMap<Long, Account> mAccountIdToAccountMap = new HashMap<Long, Account>();
	private static HashMap<Long, Mailbox> mMailboxIdToMailboxMap = new HashMap<Long, Mailbox>();
	/**
	 * Only these five exact, case-sensitive names are listed; getLogicalName sends every other
	 * name to "UnifiedInbox" as well.
	 */
	final static HashMap<String, String> sLogicalFolderNames = new HashMap<String, String>();
	
	static {
		sLogicalFolderNames.put("Archive","UnifiedInbox");
		sLogicalFolderNames.put("INBOX","UnifiedInbox");
		sLogicalFolderNames.put("Sent", "UnifiedInbox");
		sLogicalFolderNames.put("Spam", "UnifiedInbox");
		sLogicalFolderNames.put("Trash", "Trash");
	}	
	
	/**
	 * The mailboxes must be saved first, because the two calls below only update existing rows
	 * matched by accountKey and would change nothing otherwise.
	 */
	public static void createSystemFolders(Context context, long accountId) {
		
		// Create system folders, if necessary
        Mailbox.newSystemMailbox(
        		accountId, Mailbox.TYPE_INBOX, "Inbox").save(context);
        Mailbox.newSystemMailbox(
        		accountId, Mailbox.TYPE_SENT, "Sent").save(context);
        Mailbox.newSystemMailbox(
        		accountId, Mailbox.TYPE_TRASH,"Trash").save(context);
        Mailbox.newSystemMailbox(
        		accountId, Mailbox.TYPE_DRAFTS, "Drafts").save(context);
        Mailbox.newSystemMailbox(
        		accountId, Mailbox.TYPE_OUTBOX, "Outbox").save(context);
        
        // Setup the visibile limit for the mailboxes
        setVisibleLimit(context, accountId);
        
        // Setup the UIDValidity and highestModSeq
        setUidVailidityAndHighestModSeq(context, accountId);
	}
	
	/**
	 * Every cached entry is logged before the lookup; -1 means the address is not cached,
	 * including when the cache has not been built yet.
	 */
	public static long getAccountId(String emailAddress) {        	
        Iterator iter = mEmailIdToAccountIdMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry pairs = (Map.Entry)iter.next();
            Log.d(TAG, pairs.getKey() + " = " + pairs.getValue());
        }
        
        Long accountId = mEmailIdToAccountIdMap.get(emailAddress);
        if (accountId != null)
        {
        	return accountId;
        }
        else
        {
        	return -1L;
        }
	}
	
	public static Mailbox getMailbox(long mailboxId) {
		return mMailboxIdToMailboxMap.get(mailboxId);
	}
	
	public static Account getAccount(long accountId) {
		return mAccountIdToAccountMap.get(accountId);
	}
	
	public static void buildHuxAccountMapTbl (Context context) {
		Log.d(TAG, "building huxIMAP tables");
		
		ArrayList<Long> huxAccountIds = getHuxAccountIds(context);
		
		/* Build the account to account map */
		buildAccountIdToAccountMap(context);
		
		// The email map reads Account objects from mAccountIdToAccountMap, so the account map must
		// be rebuilt before this branch runs.
		if (huxAccountIds != null) {
			/* Build the email id to account id map */
			buildEmailIdToAccountIdMap(context, huxAccountIds);
			
			/* Build the mailbox id to mailbox map */
			buildMailboxIdToMailboxMap(context, huxAccountIds);
		}
	}
	
	/**
	 * The map is cleared before the query, so when there are no hux accounts it stays empty and
	 * null is returned. A null from restoreAccountWithId is stored as is;
	 * buildEmailIdToAccountIdMap skips such entries.
	 */
	public static ArrayList<Long> buildAccountIdToAccountMap (Context context) {
		mAccountIdToAccountMap.clear();
		ArrayList<Long> huxAccountIds = getHuxAccountIds(context);
		if (huxAccountIds == null) {
			return null;
		}
		for (long accountId : huxAccountIds) {
			Account account = Account.restoreAccountWithId(context, accountId);
			mAccountIdToAccountMap.put(accountId, account);
		}
		return huxAccountIds;
	}
	
	private static void buildEmailIdToAccountIdMap(Context context, ArrayList<Long> huxAccountIds) {
		mEmailIdToAccountIdMap.clear();
        Account account; 
        String emailId;
		
		for (long accountId : huxAccountIds) {
			account = mAccountIdToAccountMap.get(accountId);
			// A missing or unrestorable account has no address to key on.
			if (account == null) {
				continue;
			}
			
			emailId = account.getEmailAddress();
			
			Log.v("TAG", "buildEmailIdToAccountMap: Account id is" + account.mId
					+ "Email Id is "+ emailId);
			mEmailIdToAccountIdMap.put(emailId, accountId);
		}
	}
	
	public static void setVisibleLimit(Context context, long accountId) {
		Log.d(TAG, "updating visibility limit");
    	
        // Get an array of all HUX account ids in the system
        ArrayList<Long> huxAccountIdArray = HuxEmailUtils.getHuxAccountIds(context);
        
        // Get the max inbox and trash visibility across all accounts.
        ArrayList<Long> visibilityLimitArray = getHuxAccountVisibleLimit(context, huxAccountIdArray);
        
        // Set the visibility limit for the mailboxes of the account
        // except for the trash mailbox to the max inbox visibility limit
        ContentResolver resolver = context.getContentResolver(); 
		ContentValues cv = new ContentValues();
		Log.d(TAG, "Visible limit"+ visibilityLimitArray);
		cv.put("visibleLimit", visibilityLimitArray.get(0));
        String where = "accountKey" + "=? AND " + 
        			   "type" + "!=?";
        String[] whereArgs = { String.valueOf(accountId), String.valueOf(Mailbox.TYPE_TRASH) };
		resolver.update(Mailbox.CONTENT_URI, cv, "accountKey" + "=?",
                new String[]{Long.toString(accountId)});
		resolver.update(Mailbox.CONTENT_URI, cv, where, whereArgs);
		
		// Set the visibility limit for the trash mailbox of the account
        // to the max trash visibility limit
        cv.put("visibleLimit", visibilityLimitArray.get(1));
        String twhere = "accountKey" + "=? AND " + 
	   			   		"type" + "=?";
        String[] twhereArgs = { String.valueOf(accountId), String.valueOf(Mailbox.TYPE_TRASH) };        
		resolver.update(Mailbox.CONTENT_URI, cv, twhere, twhereArgs);
	}
	
	// Returns the max inbox (index 0) and trash (index 1) visible limits
	// across all HUX accounts, but at least 200
	private static ArrayList<Long> getHuxAccountVisibleLimit (Context context, 
															 ArrayList<Long> huxAccounts) {
		// The scan includes the account being set up, because its rows already exist when
		// createSystemFolders calls in here.
		ArrayList<Long> visibilityLimit;
		visibilityLimit = new ArrayList<Long>(); 
    	
		// If there are fewer than two HUX accounts, return the default limit
		if ((huxAccounts == null) || (huxAccounts.size() == 0) ||
			(huxAccounts.size() == 1)) {
			// A first hux account lands here, so its new mailboxes get 200 for both limits.
			visibilityLimit.add(0, new Long(200L));
			visibilityLimit.add(1, new Long(200L));
			return visibilityLimit;
		}
		
		// Get the max inbox and trash visibility across all accounts.
		long maxInboxVisibleLimit = 200L;
    	long maxTrashVisibleLimit = 200L;
    	// Each limit starts at 200 and only grows. Example: account A has inbox 500 and trash 100,
    	// account B has inbox 25, giving [500, 200]. Accounts with no inbox or trash mailbox are
    	// ignored.
    	for (long accId: huxAccounts) {
    		Mailbox mailbox = Mailbox.restoreMailboxOfType(context, 
    													   accId, 
    													   Mailbox.TYPE_INBOX);
    		if ((mailbox != null) && 
    			(mailbox.mVisibleLimit > maxInboxVisibleLimit)) {
    			maxInboxVisibleLimit = mailbox.mVisibleLimit;
    		}
    		
    		mailbox = Mailbox.restoreMailboxOfType(context, 
    											   accId, 
    											   Mailbox.TYPE_TRASH);
    		if ((mailbox != null) && 
    			(mailbox.mVisibleLimit > maxTrashVisibleLimit)) {
    			maxTrashVisibleLimit = mailbox.mVisibleLimit;
    		}
    	}
    	
    	visibilityLimit.add(0, new Long(maxInboxVisibleLimit));
    	visibilityLimit.add(1, new Long(maxTrashVisibleLimit));
    	
    	return visibilityLimit;
	}
	
	/**
	 * Results of restoreMailboxWithId are cached as they come back, with no null check.
	 */
	private static void buildMailboxIdToMailboxMap(Context context, ArrayList<Long> huxAccountIds) {
		mMailboxIdToMailboxMap.clear();
		Mailbox mailbox; 
        ArrayList<Long> mailboxIds;
		
		for (long accountId : huxAccountIds) {
			mailboxIds = getMailboxIds(context, accountId);
			if (mailboxIds == null) {
				continue;
			}
			
			for (long mailboxId : mailboxIds) {
				mailbox = Mailbox.restoreMailboxWithId(context, mailboxId);
				
				mMailboxIdToMailboxMap.put(mailboxId, mailbox);
			}
		}
	}
	
	/**
	 * Returns null rather than an empty list when the query fails or finds no rows, so every
	 * caller checks for null.
	 */
	public static ArrayList<Long> getMailboxIds(Context context, long accountId) {
		Cursor c = null;
		ArrayList<Long> mailboxIds = new ArrayList<Long>();
		String where = "accountKey" + "=" + accountId;
		
		 c = context.getContentResolver().query(Mailbox.CONTENT_URI,
				 new String[] {
			 			"_id",
			 			"accountKey"
			 			},
			 			  where,
			 			null, null);
		
		if ((c == null) || (c.getCount() == 0))	{
			if (c != null) {
				c.close();
			}
			return null;
		}
		
		long mailboxId;
        int mailboxIdKey = c.getColumnIndex("_id");
		
		while (c.moveToNext()) {
			mailboxId = c.getLong(mailboxIdKey);
			mailboxIds.add(mailboxId);
		}
		
		if (c != null) {
			c.close();
		}
		
		return mailboxIds;
	}
	
	/**
	 * An account is kept only when its receive HostAuth row has protocol "hux_imap". Returns null
	 * when there are no accounts at all, but an empty list when accounts exist and none are hux.
	 */
	public static ArrayList<Long> getHuxAccountIds(Context context) {
		Cursor c = null;
		ArrayList<Long> huxAccountIds = new ArrayList<Long>();
		
		c = context.getContentResolver().query(Account.CONTENT_URI,
				new String[] {
		 			"_id",
		 			"hostAuthKeyRecv"
		 			},
		 			  null,
		 			null, null);
		
		if ((c == null) || (c.getCount() == 0))	{
			if (c != null) {
				c.close();
			}
			return null;
		}
		
		int recvKey = c.getColumnIndex("hostAuthKeyRecv");
		
		int idKey = c.getColumnIndex("_id");
		long recvId;
		while (c.moveToNext()) {
			recvId = c.getLong(recvKey);
			String where = "_id" + "=" + recvId;
			Cursor hostCur = null;
			
			hostCur = context.getContentResolver().query(HostAuth.CONTENT_URI,
					new String[] {
			 			"protocol"
			 			},
			 			  where,
			 			null, null);
			
			// If any single account's receive HostAuth row cannot be read, the whole method
			// returns null, which callers treat the same as having no hux accounts.
			if ((hostCur == null) || (hostCur.getCount() == 0) || 
				!hostCur.moveToFirst()) {
				if (hostCur != null) {
					hostCur.close();
				}
				// The outer cursor must be closed here too, because this early return skips the
				// close at the end.
				c.close();
				return null;
			}
			
			String protocol = hostCur.getString(hostCur.getColumnIndex("protocol"));
			if ("hux_imap".equals(protocol)) {
				huxAccountIds.add(Long.valueOf(c.getLong(idKey)));
			}
			
			hostCur.close();
		}
		
		c.close();
		    	
		return huxAccountIds;
	}
	
	/**
	 * Returns the logical name for the serverFolder.
	 * Unknown folder names map to "UnifiedInbox".
     * 
     * @param serverFolder Server-side foldername needing logical mapping
     * @return logical name for the folder
     */
    public static String getLogicalName(String serverFolder) {
        // Examples: "Trash" gives "Trash", "Sent" gives "UnifiedInbox", and an unlisted name such
        // as "Drafts" also gives "UnifiedInbox".
        String logicalName = sLogicalFolderNames.get(serverFolder);
        if (logicalName == null) {
            logicalName = "UnifiedInbox"; // default
        }
        return logicalName;
    }
    
    /**
	 * Utility method to get an array of numeric UIDs from a given message cursor
	 */
	public static ArrayList<String> getUidsFromCursor(Cursor messageCursor) {
		
		// Reading starts from the cursor's current position and runs it to the end without closing
		// it, so the caller keeps ownership of the cursor.
		ArrayList<String> uids = new ArrayList<String>();
		int uid_column_index;
		
		if (messageCursor != null) {
			uid_column_index = messageCursor.getColumnIndex("syncServerId");
			if (uid_column_index > -1) {
				while(messageCursor.moveToNext()) {
					try {
						@SuppressWarnings("unused")
						int value = Integer.parseInt(messageCursor.getString(uid_column_index));
						uids.add(messageCursor.getString(uid_column_index));
					} catch (NumberFormatException e) {
						Log.d(TAG, "Invalid UID value", e);
					}
				}
			}
		}
		
		Log.d(TAG, "in getUidsFromCursor(), uids = " + uids);
		
		return uids;
	}
	
	/**
	 * Null input gives null and an empty list gives "". Example: ["5", "9"] gives "5,9".
	 */
	public static String joinUids (ArrayList<String> uidArray) {
		
		if (uidArray == null) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		boolean notFirst = false;
		
		for (String uid : uidArray) {
			if (notFirst) {
				sb.append(",");
			} else {
				notFirst = true;
			}
			
			sb.append(uid);
		}
		
		String uids = sb.toString();
		Log.d(TAG, "in joinUids(), uids = " + uids);
		
		return uids;
	}
	
	public static boolean isCellularNetworkUp(Context context) {
		boolean retVal = false;
		TelephonyManager tm = (TelephonyManager) context
		.getSystemService(Context.TELEPHONY_SERVICE);

		// True only when the network type is known and the operator string is non-empty.
		if ((tm.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN)
				&& !tm.getNetworkOperator().isEmpty()) {
			// Cellular Network mode
			Log.i(TAG, "Cellular Network mode");
			retVal = true;
		} else {
			Log.i(TAG, "Non Cellular Network mode");
			retVal = false;
		}

		return retVal;
	}
	
	/**
	 * The value is written to the mailboxes of every hux account; accountId appears only in the
	 * log line. mailboxType only chooses between trash and non-trash: TYPE_TRASH updates just
	 * trash mailboxes, and any other type updates all non-trash mailboxes.
	 */
	public static void updateMailboxStringColumn(Context context,long accountId, 
													int mailboxType, 
													String columnName, String value) {
		
		Log.d(TAG, "in updateMailboxStringColumn: accountId: " + accountId 
				+ ", mailboxType: " + mailboxType + ", Column: " + columnName 
				+ ", value = " + value);
		
		// An empty value cannot be used to clear a column, since the method returns without
		// writing.
		if (context == null || TextUtils.isEmpty(value) || 
			TextUtils.isEmpty(columnName)) {
			return;
		}
		
		ArrayList<Long> huxAccountIds = HuxEmailUtils.getHuxAccountIds(context);
		if (huxAccountIds == null) {
			return;
		}
		
		boolean isTrash = (mailboxType == Mailbox.TYPE_TRASH)? true : false;
		
		ContentResolver cr = context.getContentResolver();
		
		for (long huxAccountId: huxAccountIds) {
			
			// Get an array of all HUX mailbox ids of the accounts
	        ArrayList<Long> mailboxIdArray = getMailboxIds(context, huxAccountId);
	        
	        if (mailboxIdArray != null) { 
    			for (long mailboxId: mailboxIdArray) {
    				// Skips the mailbox when its type is on the wrong side of the trash split.
    				// Each check queries the mailbox type from the provider.
    				if (((!isTrash) && 
    					(Mailbox.getMailboxType(context, mailboxId) == 
    																Mailbox.TYPE_TRASH)) ||
    					(isTrash && 
    				    (Mailbox.getMailboxType(context, mailboxId) != 
															Mailbox.TYPE_TRASH))) {
    						continue;
    				}
    				
    				ContentValues cv = new ContentValues();
    				cv.put(columnName, value);
    				Uri uri = ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailboxId);
    				cr.update(uri, cv, null, null);
    			}	        	        
	        }
		}
	}
	
	/**
	 * Index 0 of each list fills the non-trash mailboxes of the account and index 1 fills its
	 * trash. With fewer than two hux accounts the helpers leave both lists empty, so nothing is
	 * updated.
	 */
	public static void setUidVailidityAndHighestModSeq (Context context, 
														long accountId) {
		Log.d(TAG, "updating UidValidity and HighestModSeq for account : " + accountId);
    	
    	// Get an array of all HUX account ids in the system
        ArrayList<Long> huxAccountIdArray = HuxEmailUtils.getHuxAccountIds(context);
        
        // Array List to store the mailbox Array List
        ArrayList<String> uidValidityArray = new ArrayList<String>();
        
        // Get the UID validity from an existing HUX mailbox
        HuxEmailUtils.getHuxAccountUidValidity(context, huxAccountIdArray, 
        									   						uidValidityArray);
        
        // Array List to store the highestModSeq Array List
        ArrayList<String> highestModSeqArray = new ArrayList<String>();
        
        // Get the highestModSeq from an existing HUX mailbox
        HuxEmailUtils.getHuxAccountHighestModSeq(context, huxAccountIdArray, 
        													   highestModSeqArray);                
        
    	ContentResolver resolver = context.getContentResolver(); 
		ContentValues cv = new ContentValues();
		boolean updateMailbox = false;
		
		// Set the UID Validity for the non-trash mailboxes
		if ((uidValidityArray.size() > 0) && (uidValidityArray.get(0) != null)) {
			// Set the sync key as the UID validity
			cv.put("syncKey", uidValidityArray.get(0));
			updateMailbox = true;
		}
		
		// Set the highestModSeq for the non-trash mailboxes
		if ((highestModSeqArray.size() > 0) && (highestModSeqArray.get(0) != null)) {
			cv.put("motorola_highestModSeq", highestModSeqArray.get(0));
			updateMailbox = true;
		}
		
		if (updateMailbox) {
	        String where = "accountKey" + "=? AND " + 
	        			   "type" + "!=?";
	        String[] whereArgs = { String.valueOf(accountId), 
	        					   String.valueOf(Mailbox.TYPE_TRASH) };
			resolver.update(Mailbox.CONTENT_URI, cv, where, whereArgs);
		}
		
		updateMailbox = false;		
		
		// Clearing prevents the non-trash values from being written into the trash row when one of
		// the trash values is absent.
		cv.clear();
		// Set the UID Validity for the trash folder
		if (uidValidityArray.size() > 1) {
			cv.put("syncKey", uidValidityArray.get(1));
			updateMailbox = true;
		}
		
		// Set the highMod along with the sync key for the trash folder
		if (highestModSeqArray.size() > 1) {
			cv.put("motorola_highestModSeq", highestModSeqArray.get(1));
			updateMailbox = true;
		}
		
		if (updateMailbox) {
			// Set the Trash folders highestModSeq
	        String twhere = "accountKey" + "=? AND " + 
		   			   		"type" + "=?";
	        String[] twhereArgs = { String.valueOf(accountId), 
					        		String.valueOf(Mailbox.TYPE_TRASH) };        
			resolver.update(Mailbox.CONTENT_URI, cv, twhere, twhereArgs);
		}
	}
	
	/**
	 * Accounts are visited in order, and the first one whose inbox or trash has a non-null sync
	 * key fills the list, then the loop stops. Examples: inbox "k1" with no trash key gives
	 * ["k1"]; no inbox key with trash "k2" gives [null, "k2"].
	 */
	private static void getHuxAccountUidValidity (Context context, 
            									  ArrayList<Long> huxAccounts,
            									  ArrayList<String> uidValidity) {

		// If there are fewer than two HUX accounts, return
		if ((huxAccounts == null) || (huxAccounts.size() == 0) ||
			(huxAccounts.size() == 1) || (uidValidity == null)) {
			return;
		}
    	
		boolean isFound = false;
		for (long accId: huxAccounts) {
			Mailbox mailbox = Mailbox.restoreMailboxOfType(context, 
    													   accId, 
    													   Mailbox.TYPE_INBOX);
			if ((mailbox != null) && (mailbox.mSyncKey != null)) {
				uidValidity.add(0, mailbox.mSyncKey);
				isFound = true;
			}
			
			mailbox = Mailbox.restoreMailboxOfType(context, 
					   							   accId, 
					   							   Mailbox.TYPE_TRASH);
			if ((mailbox != null) && (mailbox.mSyncKey != null)) {
				// The null placeholder keeps the trash key at index 1, so it is never mistaken for
				// an inbox key.
				if (uidValidity.isEmpty()) {
					uidValidity.add(0, null);
				}
				uidValidity.add(1, mailbox.mSyncKey);
				isFound = true;
			}
			
			if (isFound) {
				break;
			}
		}
    	
      	Log.d(TAG, "in getHuxAccountUidValidity(), uidValidity array = " + 
      			  uidValidity);
	}
	
	/**
	 * Same search as getHuxAccountUidValidity but over highestModSeq. Because the two searches are
	 * separate, the two values can come from different accounts.
	 */
	private static void getHuxAccountHighestModSeq (Context context, 
													ArrayList<Long> huxAccounts,
													ArrayList<String> highestModSeq) {

		// If there are fewer than two HUX accounts, return
		if ((huxAccounts == null) || (huxAccounts.size() == 0) ||
			(huxAccounts.size() == 1) || (highestModSeq == null)) {
			return;
		}
    	
		boolean isFound = false;
		for (long accId: huxAccounts) {
			Mailbox mailbox = Mailbox.restoreMailboxOfType(context, 
    													   accId, 
    													   Mailbox.TYPE_INBOX);
			if ((mailbox != null) && (mailbox.mHighestModSeq != null)) {
				highestModSeq.add(0, mailbox.mHighestModSeq);
				isFound = true;
			}
			
			mailbox = Mailbox.restoreMailboxOfType(context, 
			   	    				   			   accId, 
			   	    				   			   Mailbox.TYPE_TRASH);
			if ((mailbox != null) && (mailbox.mHighestModSeq != null)) {
				if (highestModSeq.isEmpty()) {
					highestModSeq.add(0, null);
				}
				highestModSeq.add(1, mailbox.mHighestModSeq);
				isFound = true;
			}
			
			if (isFound) {
				break;
			}
		}
    	
      	Log.d(TAG, "in getHuxAccountHighestModSeq(), highestModSeq array = " + 
      			  highestModSeq);
	}
	
	public static Mailbox getMailbox(Context context, long accountId, 
										int mailboxtype) {
		 // The mailbox id found for this account and type is passed straight to
		 // restoreMailboxWithId without any check.
		 return Mailbox.restoreMailboxWithId(context, Mailbox.findMailboxOfType(context, 
         												                                  accountId, 
         												                                  mailboxtype));
	}
}
