/*
 * Turns EMN notifications into sync requests for email accounts. Each start runs one action on a
 * new thread under the service's lock: parse a push and request a sync, retry queued accounts
 * after a connectivity change, or reconcile known accounts. Per-account state sits in the
 * "EMNUserAgentPrefs" preferences: a first-EMN flag and last timestamp keyed by email ID plus a
 * suffix, the waiting set and the known-accounts set. The waiting list is loaded into
 * mSyncRequiredList and written back after each action and in onDestroy.
 */
package com.motorola.emnuseragent;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.motorola.motoemail.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class EMNHandleService extends Service{

	/**
	 * Empty subclass, used only to call the static account-setting helpers it inherits.
	 */
	private static class MotorolaAccountSettings extends com.motorola.emailcommon.provider.Account {
	
	}
	
	private Context mContext;
	private SharedPreferences mSharedPrefs;
	private SharedPreferences.Editor mPrefsEditor;
	
	private final String INTENT_EXTRA_DATA = "data";
	private final String INTENT_EXTRA_HEADER = "header";
	private final String FIRST_EMN_RECEIVED_SUFFIX = "_FirstEMNReceived";
	private final String LAST_EMN_RECEIVED_TIME_SUFFIX = "_LastTimeStamp";
	
	private final String SYNC_REQD_LIST = "SyncRequiredList";
	private final String EMAIL_ACCOUNTS_LIST = "EmailAccountsList";
	
	/**
	 * In-memory waiting list of IDs that need a network. It is null until first loaded, and
	 * storeSyncRequiredList writes nothing while it stays null.
	 */
	private ArrayList<String> mSyncRequiredList;
	/**
	 * In-memory copy of the known-accounts set, reloaded by getEmailAccountsList before each use.
	 */
	private ArrayList<String> mStoredEmailAccountsList;
	
	private final String TAG = "EMNUserAgent";
	
	private final String AUTHORITY_EMAIL_PROVIDER = "com.android.email.provider";
	private final String ACCOUNT_TYPE_EMAIL = "com.android.email";
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		mContext = this;
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		synchronized (this) {
			storeSyncRequiredList();
		}
		if (Log.isLoggable(TAG, Log.DEBUG))
		{
			Log.d(TAG, "Service being destroyed!");
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (Log.isLoggable(TAG, Log.DEBUG))
		{
			Log.d(TAG, "Service started!");
		}
		
		try
		{
			final Intent finalIntent = new Intent(intent);
			if(finalIntent != null && finalIntent.getExtras() != null)
			{
				//run in background thread as parsing can be taxing
				final int whichAction = intent.getExtras().getInt("whichActionID", -1);
				final int startID = startId;

				(new Thread(
						new Runnable() {
							public void run() {
								// The service's lock runs the workers of overlapping starts one at
								// a time. It also makes onDestroy wait before writing the waiting
								// list.
								synchronized (EMNHandleService.this) {
								switch(whichAction)
								{
								case 0: {
									// EMN WAP push
									parseWAPPush(finalIntent);
									// stopSelf with this start ID stops the service only if no
									// later start has arrived, so a newer command keeps it
									// running.
									stopSelf(startID);
								} break;
								case 1: {
									// connectivity tickle
									if(hasSyncRequiredList())
									{
										syncWaitingList();
									}
									stopSelf(startID);
								} break;
								case 2: {
									// accounts changed
									reconcileEmailAccountsList();
									stopSelf(startID);
								} break;
								default: {
									stopSelf(startID);
								}
								}
								// Persists the waiting list after every action; if the action
								// never loaded it, the field is null and nothing is written.
								storeSyncRequiredList();
								}
							}
						}
						)).start();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "Error in onStartCommand:" + e.getLocalizedMessage());
			stopSelf(startId);
		}
		// If the process dies before stopSelf, the system restarts the service and delivers the
		// same intent again.
		return START_REDELIVER_INTENT;
	}
	
	private void syncWaitingList()
	{
		// Replaces the in-memory queue with the stored set before retrying.
		getSyncRequiredList();
		if(mSyncRequiredList.size() > 0)
		{
			for (Iterator<String> iterator = mSyncRequiredList.iterator(); iterator.hasNext();) {
				String emailID = iterator.next();
				// Only accounts that pass this check are retried, the same check isHandleRequired
				// reads as the interval being never; the others stay queued.
				if(MotorolaAccountSettings.getSyncIntervalForAccount(mContext, emailID))
				{
					// When requestSync queues the ID again, it finds it already in this list and
					// adds nothing, so the iterator is not disturbed.
					if(requestSync(emailID))
					{
						//remove from the requiredSyncList because the request was successful
						iterator.remove();
					}
				}
			}
		}
	}

	/**
	 * Returns true after issuing a manual sync and false after queuing the ID. A sync is sent when
	 * Wi-Fi is up, or when Wi-Fi is down, the account is not Wi-Fi-only and cellular data is up.
	 * For example, Wi-Fi off with Wi-Fi-only on queues the ID even when cellular data is up.
	 */
	private boolean requestSync(String emailID)
	{
		boolean requestSuccessful = true;
		boolean storeRequest = false;
		
		if(!EMNUserAgentUtils.isWiFiConnected(mContext))
		{
			if(MotorolaAccountSettings.getSyncOverWifi(mContext, emailID))
			{
				if (Log.isLoggable(TAG, Log.DEBUG))
				{
					Log.d(TAG, "Sync over wi-fi only is ON for " + emailID);
				}
				storeRequest = true;
			}
			else if(!EMNUserAgentUtils.isCellularDataNetworkConnected(mContext))
			{
				storeRequest = true;
			}
		}
		
		if(storeRequest)
		{
			//request to be added in wait list to be serviced when cellular data or wifi is ON
			requestSuccessful = false;
			// Loading first when the queue is empty or unloaded keeps IDs already stored from
			// being lost when the list is written back.
			if(mSyncRequiredList == null || mSyncRequiredList.size() == 0)
			{
				getSyncRequiredList();
			}
			if(!mSyncRequiredList.contains(emailID))
			{
				mSyncRequiredList.add(emailID);
			}
		}
		else
		{
			//send a sync request
			if (Log.isLoggable(TAG, Log.DEBUG))
			{
				Log.d(TAG, "Requesting Sync.");
			}
			Bundle extras = new Bundle();
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			ContentResolver.requestSync(new Account(emailID, ACCOUNT_TYPE_EMAIL), AUTHORITY_EMAIL_PROVIDER, extras);
		}
		return requestSuccessful;
	}
	
	/**
	 * Resets an account's EMN state. The zero timestamp reads back as null in
	 * getPreviousTimestamp, so the next EMN for that ID counts as newer, and the cleared flag
	 * makes it count as a first EMN again.
	 */
	private void handleDeletedEmailAccountUseCase(String emailAccountName)
	{
		setFirstEMNPreviouslyReceived(emailAccountName, false);
		storeNewerTimestamp(emailAccountName, new Date(0));
		if(mSyncRequiredList == null)
		{
			getSyncRequiredList();
		}
		if(mSyncRequiredList.contains(emailAccountName))
		{
			mSyncRequiredList.remove(emailAccountName);
		}
	}
	
	/**
	 * Runs the push through a chain of checks, logging and quitting at the first failure: a
	 * non-empty header, an application ID equal to the configured string resource, a non-empty
	 * body, a parsed email ID, a newer timestamp and isHandleRequired. The timestamp is stored
	 * only after all of them pass, so an ignored EMN does not advance it.
	 */
	private void parseWAPPush(final Intent intent)
	{
		try
		{
			byte[] header = intent.getByteArrayExtra(INTENT_EXTRA_HEADER);
			if(header != null && header.length != 0)
			{
				EMN emnParser = new EMN();
				String receivedAppID = emnParser.getApplicationID(header);
				
				if(receivedAppID != null && receivedAppID.length() != 0 && receivedAppID.equalsIgnoreCase(getResources().getString(R.string.str_emn_application_id)))
				{
					byte[] data = intent.getByteArrayExtra(INTENT_EXTRA_DATA);
					if(data != null && data.length != 0)
					{
						emnParser.wbxmltoxml(data);
						
						String emailID = emnParser.getEmailID();
						if(emailID != null && !emailID.isEmpty())
						{
							if (Log.isLoggable(TAG, Log.DEBUG))
							{
								Log.d(TAG, "We were able to parse the email id: " + emailID);
							}
							
							if(emnParser.isNewerEMN(getPreviousTimestamp(emailID)))
							{
								// For a first EMN, isHandleRequired changes the account's sync
								// interval and sets its first-EMN flag before returning.
								if(isHandleRequired(emailID))
								{
									// An EMN without a timestamp leaves the stored one unchanged,
									// so later EMNs are still compared against it.
									if(emnParser.getCurrentTimestamp() != null)
									{
										storeNewerTimestamp(emailID, emnParser.getCurrentTimestamp());
									}
									if (Log.isLoggable(TAG, Log.DEBUG))
									{
										Log.d(TAG, "EMN is fresh, and sync interval is set to never.");
									}
									boolean requestSuccess = requestSync(emailID);

									if(requestSuccess)
									{
										if(mSyncRequiredList != null && mSyncRequiredList.contains(emailID))
										{
											mSyncRequiredList.remove(emailID);
										}
									}
								}
							}
						}
						else
						{
							if (Log.isLoggable(TAG, Log.DEBUG))
							{
								Log.d(TAG, "Email is empty, something went wrong with parsing.");
							}
						}
					}
					else
					{
						if (Log.isLoggable(TAG, Log.DEBUG))
						{
							Log.d(TAG, "Data received is null or empty. Quitting.");
						}
					}
				}
				else
				{
					if (Log.isLoggable(TAG, Log.DEBUG))
					{
						Log.d(TAG, "Application id does not match. Quitting. Received: " + receivedAppID);
					}
				}
			}
			else
			{
				if (Log.isLoggable(TAG, Log.DEBUG))
				{
					Log.d(TAG, "Header received is null or empty. Quitting.");
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error in parseWAPPush" + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * For a supported domain, the first EMN for an existing account sets its sync interval to -1,
	 * marks the account and returns true; later EMNs return the account's interval check instead.
	 * Unknown accounts and other domains give false.
	 */
	private boolean isHandleRequired(String emailID)
	{
		boolean isHandlingRequired = false;
		
		//check for supported domain
		if(hasSupportedDomain(emailID))
		{
			//check if first EMN for this account was received
			if(!isFirstEMNPreviouslyReceived(emailID))
			{
				//if not then check if account exists
				if(isAccountPresent(emailID))
				{
					//set sync interval to never (-1) for this account
					MotorolaAccountSettings.setSyncIntervalForAccount(mContext, emailID, -1);

					if (Log.isLoggable(TAG, Log.DEBUG))
					{
						Log.d(TAG, "First EMN for: " + emailID);
					}
					//also update to shared preference for first EMN received
					setFirstEMNPreviouslyReceived(emailID, true);
					isHandlingRequired = true;
				}
				else
				{
					if (Log.isLoggable(TAG, Log.DEBUG))
					{
						Log.d(TAG, "Account doesn't exist: " + emailID);
					}
				}
			}
			else
			{
				//check sync interval is set to never
				isHandlingRequired = MotorolaAccountSettings.getSyncIntervalForAccount(mContext, emailID);
				
				if (Log.isLoggable(TAG, Log.DEBUG))
				{
					Log.d(TAG, "Sync interval for " + emailID + (isHandlingRequired?" is Never":" is not Never"));
				}
			}
		}
		else
		{
			if (Log.isLoggable(TAG, Log.DEBUG))
			{
				Log.d(TAG, "Unsupported domain:" + emailID);
			}
		}
		
		return isHandlingRequired;
	}
	
	/**
	 * Matches names case-insensitively but records emailID as given. This keeps the known-accounts
	 * set in step with accounts that have received an EMN.
	 */
	private boolean isAccountPresent(String emailID)
	{
		boolean isAccountPresent = false;
		
		AccountManager am = AccountManager.get(mContext);
		Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE_EMAIL);
		
		for(Account ac:accounts)
		{
			if(ac.name.equalsIgnoreCase(emailID))
			{
				//update the list of email accounts, such that there is no mismatch
				getEmailAccountsList();
				if(!mStoredEmailAccountsList.contains(emailID))
				{
					mStoredEmailAccountsList.add(emailID);
					storeEmailAccountsList();
				}
				isAccountPresent = true;
				break;
			}
		}
		
		return isAccountPresent;
	}
	
	/**
	 * Brings the stored known-accounts set in line with the device's email accounts that have a
	 * supported domain. Stored names no longer present get their EMN state reset through
	 * handleDeletedEmailAccountUseCase and are dropped; accounts not yet stored are then added.
	 */
	private void reconcileEmailAccountsList()
	{
		AccountManager mAccountManager = AccountManager.get(mContext);
		if (Log.isLoggable(TAG, Log.DEBUG))
		{
			Log.d(TAG, "Starting reconciliation of email accounts' list.");
		}
		Account[] accounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE_EMAIL);
		
		ArrayList<String> actualAccountList = new ArrayList<String>();
		//get list filtered by supported domain
		for(Account account:accounts)
		{
			if(hasSupportedDomain(account.name))
			{
				actualAccountList.add(account.name);
			}
		}
		
		//get the stored list
		getEmailAccountsList();
		
		//clean up every stored account missing from the actual list
		for(String strAccName:new ArrayList<String>(mStoredEmailAccountsList))
		{
			if(!actualAccountList.contains(strAccName))
			{
				handleDeletedEmailAccountUseCase(strAccName);
				mStoredEmailAccountsList.remove(strAccName);
			}
		}
		storeEmailAccountsList();
		
		// After the cleanup every stored name is in the actual list, so a positive delta means
		// accounts remain to be added. For example, 3 actual and 2 stored gives 1, which the
		// default branch handles.
		int accountsCountDelta = actualAccountList.size() - mStoredEmailAccountsList.size();
		
		switch(accountsCountDelta)
		{
		case 0:
		{
			if (Log.isLoggable(TAG, Log.DEBUG))
			{
				Log.d(TAG, "No change in accounts.");
			}
		} break;
		case -1:
		{
			//account removed case, remove the first stored account missing from the actual list
			for(String strAccName:mStoredEmailAccountsList)
			{
				if(!actualAccountList.contains(strAccName))
				{
					handleDeletedEmailAccountUseCase(strAccName);
					//also remove email account from stored list
					mStoredEmailAccountsList.remove(strAccName);
					break;
				}
			}
			storeEmailAccountsList();
		} break;
		default:
		{
			//any other change, add the missing supported domain accounts to the stored list
			for(String accountName:actualAccountList)
			{
				try
				{
					if(!mStoredEmailAccountsList.contains(accountName))
					{
						mStoredEmailAccountsList.add(accountName);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Log.e(TAG, "Error extracting domain from account name in account addition case.");
				}
			}
			storeEmailAccountsList();
		} break;
		}
	}
	
	/**
	 * Takes the text after the first "@" and compares it case-insensitively with the
	 * supported-domain string resource; for "a@b@c" the split gives "b". An ID without "@" throws,
	 * and the catch turns that into false.
	 */
	private boolean hasSupportedDomain(String emailID)
	{
		boolean hasSupportedDomain = false;
    	try
    	{
    		String[] splittedAddress = emailID.split("@");
    		String domainName = splittedAddress[1];
    		
    		if(domainName.equalsIgnoreCase(getResources().getString(R.string.str_vodafone_gr_domain_name)))
    		{
    			hasSupportedDomain = true;
    		}
    	}
    	catch(Exception e)
    	{
    		Log.e(TAG, "Error checking domain name: " + e.getLocalizedMessage());
    		hasSupportedDomain = false;
    	}
		
		return hasSupportedDomain;
	}
	
	private boolean isFirstEMNPreviouslyReceived(String emailID)
	{
		mSharedPrefs = mContext.getSharedPreferences("EMNUserAgentPrefs", MODE_PRIVATE);

		return mSharedPrefs.getBoolean(emailID + FIRST_EMN_RECEIVED_SUFFIX, false);
	}
	
	private void setFirstEMNPreviouslyReceived(String emailID, boolean isReceived)
	{
		mPrefsEditor = mContext.getSharedPreferences("EMNUserAgentPrefs", MODE_PRIVATE).edit();
		mPrefsEditor.putBoolean(emailID + FIRST_EMN_RECEIVED_SUFFIX, isReceived);
		mPrefsEditor.apply();
	}
	
	private Date getPreviousTimestamp(String emailID)
	{
		mSharedPrefs = mContext.getSharedPreferences("EMNUserAgentPrefs", MODE_PRIVATE);
		// Zero doubles as "none stored", so a missing key and a reset timestamp both return null.
		Long timeinmillis = mSharedPrefs.getLong(emailID + LAST_EMN_RECEIVED_TIME_SUFFIX, 0);
		Date prev_date = null;
		
		if(timeinmillis != 0)
		{
			prev_date = new Date(timeinmillis);
		}
		
		return prev_date;
	}
	
	private void storeNewerTimestamp(String emailID, Date timestamp)
	{
		mPrefsEditor = mContext.getSharedPreferences("EMNUserAgentPrefs", MODE_PRIVATE).edit();
		mPrefsEditor.putLong(emailID + LAST_EMN_RECEIVED_TIME_SUFFIX, timestamp.getTime());
		mPrefsEditor.apply();
	}
	
	/**
	 * Writes the queue as a string set plus the SyncRequiredListExists flag. The flag is true only
	 * when the queue has entries, and hasSyncRequiredList reads it to skip the retry path.
	 */
	private void storeSyncRequiredList()
	{
		if(mSyncRequiredList == null)
		{
			return;
		}
		mPrefsEditor = mContext.getSharedPreferences("EMNUserAgentPrefs", MODE_PRIVATE).edit();		
		Set<String> idSet = new HashSet<String>();
		
		if(mSyncRequiredList != null && mSyncRequiredList.size()>0)
		{
			idSet.addAll(mSyncRequiredList);
			mPrefsEditor.putBoolean("SyncRequiredListExists", true);
			
			if (Log.isLoggable(TAG, Log.DEBUG))
			{
				Log.d(TAG, "Storing email id waiting list.");
			}
		}
		else
		{
			if (Log.isLoggable(TAG, Log.DEBUG))
			{
				Log.d(TAG, "Email ID waiting list is empty.");
			}
			mPrefsEditor.putBoolean("SyncRequiredListExists", false);
		}
		
		mPrefsEditor.putStringSet(SYNC_REQD_LIST, idSet);
		mPrefsEditor.apply();
	}
	
	/**
	 * Replaces the in-memory queue with a new list of the stored IDs, empty when none are stored;
	 * its order follows the stored set and is not fixed.
	 */
	private void getSyncRequiredList()
	{
		mSharedPrefs = mContext.getSharedPreferences("EMNUserAgentPrefs", MODE_PRIVATE);
		Set<String> listOfIDS = mSharedPrefs.getStringSet(SYNC_REQD_LIST, null);
		mSyncRequiredList = new ArrayList<String>();
		
		if(listOfIDS != null)
		{
			mSyncRequiredList.addAll(listOfIDS);
		}
	}
	
	/**
	 * Always writes, storing an empty set when the list is null or empty.
	 */
	private void storeEmailAccountsList()
	{
		mPrefsEditor = mContext.getSharedPreferences("EMNUserAgentPrefs", MODE_PRIVATE).edit();
		Set<String> idSet = new HashSet<String>();
		
		if(mStoredEmailAccountsList != null && mStoredEmailAccountsList.size()>0)
		{
			idSet.addAll(mStoredEmailAccountsList);
		}
		
		mPrefsEditor.putStringSet(EMAIL_ACCOUNTS_LIST, idSet);
		mPrefsEditor.apply();
	}
	
	private void getEmailAccountsList()
	{
		mSharedPrefs = mContext.getSharedPreferences("EMNUserAgentPrefs", MODE_PRIVATE);
		Set<String> listOfIDS = mSharedPrefs.getStringSet(EMAIL_ACCOUNTS_LIST, null);
		mStoredEmailAccountsList = new ArrayList<String>();
		
		if(listOfIDS != null)
		{
			mStoredEmailAccountsList.addAll(listOfIDS);
		}
	}
	
	/**
	 * Reads only the flag, so the connectivity path skips loading the queue when
	 * storeSyncRequiredList last saw it empty.
	 */
	private boolean hasSyncRequiredList()
	{
		boolean hasSyncRequiredList = false;
		mSharedPrefs = mContext.getSharedPreferences("EMNUserAgentPrefs", MODE_PRIVATE);
		hasSyncRequiredList = mSharedPrefs.getBoolean("SyncRequiredListExists", false);
		
		if (Log.isLoggable(TAG, Log.DEBUG))
		{
			Log.d(TAG, "Sync required list is available?" + hasSyncRequiredList);
		}
		
		return hasSyncRequiredList;
	}
}
