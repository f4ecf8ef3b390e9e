/*
 * Holds the mailbox, account, service and resolver that a collection sync needs, and leaves item
 * lists, parsing, command hooks and wipe to subclasses. It keeps the sync key in memory. When a
 * sync stops, it decides whether the mailbox leaves scheduling and saves any new interval or sync
 * time. It also applies provider batches: operations are queued as Operation wrappers, and
 * safeExecute builds and applies them under the service's synchronizer, splitting at separator
 * entries when the transaction is too large.
 */
package com.rentebex.eas.engine.job.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.google.common.annotations.VisibleForTesting;
import com.rentebex.eas.Email;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.engine.CommandStatusException;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.ExchangeService;
import com.rentebex.eas.engine.protocol.namespace.AirSync.AddElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ChangeElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.DeleteElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public abstract class AbstractJobSyncAdapter {
   
	/**
	 * A queued provider operation. When mColumnName is set, that column takes its value from the
	 * result at index mOffset of the full list handed to safeExecute, and mSeparator marks a place
	 * where that list may be split.
	 */
	protected static class Operation {

        final ContentProviderOperation.Builder mBuilder;
        final String mColumnName;
        final int mOffset;
        final ContentProviderOperation mOp = null;
        boolean mSeparator = false;
        final String[] TYPES = {"???", "Ins", "Upd", "Del", "Assert"};

        Operation(ContentProviderOperation.Builder builder) {
            mBuilder = builder;
            mColumnName = null;
            mOffset = 0;
        }

        Operation(ContentProviderOperation.Builder builder, String columnName,
                int offset) {
            mBuilder = builder;
            mColumnName = columnName;
            mOffset = offset;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Op: ");
            final ContentProviderOperation op =
                	operationToContentProviderOperation(this, 0);
            sb.append(TYPES[0]);
            Uri uri = op.getUri();
            sb.append(' ');
            sb.append(uri.getPath());
            if (mColumnName != null) {
                sb.append(" Back value of " + mColumnName + ": " + mOffset);
            }
            return sb.toString();
        }
    }
	
	public Mailbox mMailbox;
	public Account mAccount;
	public Context mContext;
	public EasSyncService mService;
	public final ContentResolver mContentResolver;
    public final android.accounts.Account mAccountManagerAccount;
	
	public abstract boolean isSyncable();
	public abstract String getCollectionName();
	/**
	 * Defaults for adapters that do not page: no looping and nothing more to sync, while
	 * isLimitedMaximumLooping defaults to true.
	 */
	public boolean isLooping(){ return false; };
	public boolean hasMoreItemToSync() { return false; }
	public abstract Vector<AddElement> getAddItemList();
	public abstract Vector<ChangeElement> getChangeItemList();
	public abstract Vector<DeleteElement> getDeleteItemList();
	
	public abstract boolean parse( String syncKey, TopLevelElement topLevelElement) throws IOException;
	public abstract boolean onCommandPrepare();
    public abstract void onCommandExecuted();

	public abstract void cleanup();
	public abstract void wipe();
	public void wipeAll() { wipe(); }
	public void setAutomaticLookback() {}
	
    public boolean isLimitedMaximumLooping() {return true; }

    /**
     * Whether the server's status for an uploaded add or change asks for it to be sent again (a
     * server error or a retriable error); the row then stays dirty for the next sync.
     */
    protected static boolean isUploadToRetry(StatusElement status) {
        return status == StatusElement.SERVER_ERROR || status == StatusElement.RETRY;
    }
    
    /**
     * The service must already carry its context and account; the resolver and Account Manager
     * account are derived once here.
     */
    public AbstractJobSyncAdapter(Mailbox _mailbox, EasSyncService _service) {
        mMailbox = _mailbox;
        mService = _service;
        mContext = _service.mContext;
        mAccount = _service.mAccount;
        mContentResolver = mContext.getContentResolver();
        mAccountManagerAccount = new android.accounts.Account(mAccount.mEmailAddress, "com.android.exchange");
    }
    
    public void incrementChangeCount() {
        mService.mChangeCount++;
    }

    /**
     * A missing key becomes "0" on the in-memory mailbox only, so the first request asks for an
     * initial sync; nothing is written to the provider here.
     */
    public String getSyncKey() throws IOException {
        // Initial sync key = "0"
        if (mMailbox.mSyncKey == null) {
            Email.d(mContext, "AbstractSyncAdapter", "Reset SyncKey to 0");
            mMailbox.mSyncKey = "0";
        }
        return mMailbox.mSyncKey;
    }

    public void setSyncKey(String syncKey, boolean inCommands)
            throws IOException {
        // Only the in-memory mailbox changes; saving the key is left to the caller.
        mMailbox.mSyncKey = syncKey;
    }

    public void wipeAndInitSyncKey() throws IOException {
        setSyncKey("0", false);
        wipe();
    }

    public void stopSync(String reason) {
        LogWriter.d("AbstractSyncAdapter", "stopSync " + mMailbox.mDisplayName + ": " + reason);
    }

    /**
     * Handles a stopped sync. The reason code decides whether the mailbox leaves scheduling and
     * whether it counts as a failure, then any changed interval or new sync time is saved.
     * Example: reason 404 on a mailbox of a type other than 68 with interval -2 is blocked and
     * failed, so the failed count rises and syncInterval=-4 is saved.
     */
    public void stopSync(String collectionId, int reason) {
		boolean blockFromScheduler = false;
		boolean failed = true;

		switch( reason )
		{
			case -999:
			case -998:
			case -997:
			case -15:
			case -13:
			case -8:
			case -7:
			case -6:
			case -5:
			case 1:
			case 401:			// unauthorized
			case 404:			// not found
			case 502:			// bad gateway

                blockFromScheduler = true;
				break;
            default:
                // Unlisted codes still block when the CommandStatus helpers class them as needing
                // provisioning or as denied access.
                if( CommandStatusException.CommandStatus.isNeedsProvisioning(reason) ) {
					blockFromScheduler = true;
                }
                if( CommandStatusException.CommandStatus.isDeniedAccess(reason) ) {
					blockFromScheduler = true;
                }
                break;
		}

		// These codes do not add to the failed count.
		if ( reason == 1 ||
				reason == -997 ||
				reason == -996 )
		{
			failed = false;
		}

		// A non-blocking code uses up a retry; once ExchangeService reports no retries left for
		// this mailbox, it blocks too.
		if ( !blockFromScheduler )
		{
			if ( !ExchangeService.isAbleRetry( this.mMailbox.mId ) )
			{
				LogWriter.d( "AbstractSyncAdapter", "[retry] maximum retry : mailbox name = " + this.mMailbox.mDisplayName );
				blockFromScheduler = true;
			}
			else
			{
				ExchangeService.increaseRetryCount( this.mMailbox.mId );
			}
		}

		if ( failed )
		{
			ExchangeService.increaseFailedCount( this.mMailbox.mId );
		}

		int		originInterval = this.mMailbox.mSyncInterval;
		boolean		updateMailbox = false;
		long	intervalTime = 0;

		if ( blockFromScheduler )
		{
			/*
			 모든 폴링을 중지한다.
			 */
			if ( mMailbox.mType != 68 )
			{
				// Interval -2 becomes -4 and -3 becomes -7; other values stay.
				if ( this.mMailbox.mSyncInterval == -2 )
				{
					this.mMailbox.mSyncInterval	= -4;
				}
				else if ( this.mMailbox.mSyncInterval == -3 )
				{
					this.mMailbox.mSyncInterval = -7;
				}
			}

			// A failed type 68 mailbox gets its sync time stamped now when the account's failover
			// check already holds; otherwise it triggers failOverToPollWhenPushFaileds with 0 and
			// false.
			if ( failed && mMailbox.mType == 68 )
			{
				if ( ExchangeService.isFailOverToPollWhenPushFaileds( mAccount.mId ) )
				{
					intervalTime = System.currentTimeMillis();
					this.mMailbox.mSyncTime = intervalTime;
				}
				else
				{
					ExchangeService.failOverToPollWhenPushFaileds( mAccount.mId, 0, false );
				}
			}

			// A positive interval, or an account interval of -3 with a positive current peak
			// interval, stamps the sync time now so it is saved below.
			if ( this.mMailbox.mSyncInterval > 0)
			{
				intervalTime = System.currentTimeMillis();
				this.mMailbox.mSyncTime = intervalTime;
			}
			else if ( mAccount.mSyncInterval == -3 )
			{
				if ( ExchangeService.getCurrentPeakScheduleSyncInterval( this.mContext, mAccount.mId ) > 0 )
				{
					intervalTime = System.currentTimeMillis();
					this.mMailbox.mSyncTime = intervalTime;
				}
			}
		}

		LogWriter.d( "AbstractSyncAdapter",
				"[retry] stopSync : " + blockFromScheduler +
				" , interval :" + originInterval +
				"->" + this.mMailbox.mSyncInterval );

		ContentValues	cv = new ContentValues();

		// Example: a non-blocking code with retries left changes neither interval nor time, so no
		// update is made.
		if ( this.mMailbox.mSyncInterval != originInterval &&
				mMailbox.mType != 68 )
		{
			cv.put( "syncInterval", this.mMailbox.mSyncInterval );
			updateMailbox = true;
		}

		if ( intervalTime > 0)
		{
			cv.put( "syncTime", intervalTime );
		}

		if ( updateMailbox | (intervalTime > 0) )
		{
			synchronized( mService.getSynchronizer() )
			{
				this.mMailbox.update( mContext, cv );
			}
		}
    }
    
    /**
     * Applies built operations in one applyBatch call while holding the service's synchronizer,
     * the same lock stopSync holds for its mailbox update; the results are only counted in the
     * log.
     */
    private void execute(String authority, ArrayList<ContentProviderOperation> ops)
            throws RemoteException, OperationApplicationException {
    	ContentProviderResult[] results = null;
        synchronized(mService.getSynchronizer()) {
            if (!ops.isEmpty()) {
                results = mContentResolver.applyBatch(authority, ops);
                if (results != null) {
            		LogWriter.i( "AbstractSyncAdapter", "Results: " + results.length );
                }
            }
        }
    }

    @VisibleForTesting
    static ContentProviderOperation operationToContentProviderOperation(Operation operation, int offset) {
    	ContentProviderOperation op;
        if (operation.mOp != null) {
            op = operation.mOp;
        } else if (operation.mBuilder != null) {
        	ContentProviderOperation.Builder builder = operation.mBuilder;
            if (operation.mColumnName != null) {
                builder.withValueBackReference(operation.mColumnName, operation.mOffset - offset);
            }
            op = builder.build();
        }
        else 
            throw new IllegalArgumentException ("Operation must have CPO.Builder");
        return op;
    }
    
    private void applyBatch(String authority, ArrayList<Operation> ops, int offset)
    		throws RemoteException, OperationApplicationException{
        if (!ops.isEmpty()) {
        	ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
        	for (Operation operation:ops) {
            	opList.add(operationToContentProviderOperation(operation, offset));
            }
            execute(authority, opList);
        }
    }

    private void applyAndCopyResults(String authority, ArrayList<Operation> ops, int offset)  throws RemoteException{
        if (!ops.isEmpty()) {
        	try{
        		applyBatch(authority, ops, offset);
        	}catch(OperationApplicationException e)
        	{
        		
        	}
        }
    }
    
    /**
     * Tries the whole list as one transaction first. If it is too large, the list is cut at
     * separator entries and each piece is applied with the index of its first entry as offset, so
     * a back reference must not point across a separator. Example: [A, B, S, C, D] gives [A, B] at
     * offset 0, then [C, D] at offset 3.
     */
    protected void safeExecute(String authority, ArrayList<Operation> ops)
            throws RemoteException {
        if (!ops.isEmpty()) {
    		LogWriter.i("AbstractSyncAdapter", "Try to execute " + ops.size() + " CPO's for "
                    + authority);
        }
        try {
            applyBatch(authority, ops, 0);
        } catch (TransactionTooLargeException e) {
    		LogWriter.w("AbstractSyncAdapter", "Transaction too large; spliting!");
            ArrayList<Operation> mini = new ArrayList<Operation>();
            int i = 0; // Index within ops
            int offset = 0; // Offset from the starting index
            for (Operation operation:ops) {
                if (operation.mSeparator) {
                    // Apply what has been collected up to this separator
                    try {
                    	LogWriter.i("AbstractSyncAdapter", "Try mini-batch of " + mini.size() + " CPO's, offset="
                                + offset);
                        applyAndCopyResults(authority, mini, offset);
                    } catch (TransactionTooLargeException e1) {
                    	// A piece that is still too large is logged and dropped, and the loop goes
                    	// on.
                    	LogWriter.e("AbstractSyncAdapter", "Transaction too large; one item");
                    } catch (RemoteException e1) {
                        throw e1;
                    }
                    mini.clear();
                    offset = i + 1;
                } else {
                    mini.add(operation);
                }
                i++;
            }
            // Process any leftover CPO's
            int miniCount = mini.size();
            // Operations after the last separator, or the whole list when there is none, go out
            // here with the last offset.
            if ((miniCount > 0)
                    && ((miniCount != 1) || !mini.get(0).mSeparator)) {
                // If there's just a separator left, nothing to do
                applyAndCopyResults(authority, mini, offset);
            }
        } catch (android.os.RemoteException e) {
            throw e;
        } catch (OperationApplicationException e) {
            // Report the failure to the caller.
            // OperationApplicationException does not wrap
            // TransactionTooLargeException, so these are caught separately.
            throw new RemoteException(e.toString());
        }
    }
    
  /**
   * Inserts a "separator" ContentProviderOperation into an ArrayList of CPO's.  When the CPO's are
   * batched together, this creates an artificial boundary that can be used to split the batch if
   * necessary.
   * @param operations the ArrayList of CPO's where the separator should be added
   * @param uri the uri of the content provider for the separator
   */
	protected void addSeparatorOperation(ArrayList<Operation> operations, Uri uri) {
	    // Create the separator with a unique URI
	    Operation op = new Operation(ContentProviderOperation.newDelete(
	            ContentUris.withAppendedId(uri, Long.MAX_VALUE)));
	    // safeExecute finds split points by this flag. The delete targets id Long.MAX_VALUE under
	    // the given URI and is only sent when the list is applied unsplit.
	    op.mSeparator = true;
        operations.add(op);
	}

}
