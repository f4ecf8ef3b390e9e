package com.rentebex.eas.engine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.TrafficStats;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.emailcommon.TrafficFlags;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;
import com.rentebex.eas.Email;
import com.rentebex.eas.engine.job.JobMoveSync;
import com.rentebex.eas.engine.job.JobSync;
import com.rentebex.eas.engine.job.JobSyncProxy;
import com.rentebex.eas.engine.job.adapter.AbstractJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.job.adapter.NotesJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.TasksJobSyncAdapter;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Properties;
import java.util.Stack;

public class EasSyncService extends AbstractSyncService implements EASCommandBase.CommandNotifier {
	
	public String mProtocolVersion;
	public Double mProtocolVersionDouble;
	public String mPassword;
	public String mUserName;
	public String mHostAddress;
	
	public ContentResolver mContentResolver;
	
	int mPingHeartbeat;
	int mPingMinHeartbeat;
	int mPingMaxHeartbeat;
	int mPingForceHeartbeat;
	
	private int setPingDefaultHeartbeat() {
		int pingDefaultHeartbeat = 470;
		if (pingDefaultHeartbeat >= mPingMinHeartbeat && pingDefaultHeartbeat <= mPingMaxHeartbeat)
			mPingHeartbeat = pingDefaultHeartbeat;
		else {
			// The default 470 is used only if it lies within [min, max]. Otherwise a tenth of the
			// range is added to the minimum. Example: min 60, max 1800 gives gap 1741, 1741/10 =
			// 174, heartbeat 234.
			int gap = mPingMaxHeartbeat+1 - mPingMinHeartbeat;
			mPingHeartbeat = mPingMinHeartbeat + gap/10;
		}
		return mPingHeartbeat;
	}
	
	private int getPingHeartbeatInterval(boolean bForceHeartbeatValue) {
		if (bForceHeartbeatValue)
			return mPingForceHeartbeat;
		else
			return mPingHeartbeat;
	}

	private int pingHeartbeatIncrease() {
		int gap = 180;
	    // Each step is 180, clamped to mPingMaxHeartbeat.
	    mPingHeartbeat += gap;
	    if (mPingHeartbeat > mPingMaxHeartbeat)
	    	mPingHeartbeat = mPingMaxHeartbeat;
	    return mPingHeartbeat;
	}

	private int pingHeartbeatDecrease() {
		int gap = 180;
	    // Each step is 180, clamped to mPingMinHeartbeat.
	    mPingHeartbeat -= gap;
	    if (mPingHeartbeat < mPingMinHeartbeat)
	    	mPingHeartbeat = mPingMinHeartbeat;
		return mPingHeartbeat;
	  }

	private int pingHeartbeatReset(int newPingHeartbeat) {
		if (newPingHeartbeat >= mPingHeartbeat) {
			// A heartbeat at or above the current one becomes the new floor and forced value; a
			// lower one becomes the new ceiling. Later increase/decrease steps then stay inside
			// that narrowed range. Example: current 470, new 650 gives min = force = heartbeat =
			// 650.
			mPingHeartbeat = mPingForceHeartbeat = mPingMinHeartbeat = newPingHeartbeat;
		} else {
			mPingHeartbeat = mPingMaxHeartbeat = newPingHeartbeat;
		}
		return mPingHeartbeat;
	  }
	
	private boolean isSyncing(android.accounts.Account account, long accountId, long accountSyncInterval, long accountCheckedInterval) {
		String selection = "accountKey=" + accountId +
		" AND " +
		"(syncInterval IN (-4,-2,-3,-7))" +
		" AND " +
		"type!=\"68\"";
		Cursor c = mContentResolver.query(Mailbox.CONTENT_URI, Mailbox.CONTENT_PROJECTION, selection, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						// Column indexes 9, 5, 2 and 0 depend on the order of
						// Mailbox.CONTENT_PROJECTION.
						long syncInterval = c.getLong(9);
						// Peak-interval mailboxes count only when the account interval is -3 and
						// the resolved peak interval is -2. Either mismatch skips them.
						if (accountSyncInterval != -3L && ExchangeService.isPeakInterval(syncInterval))
							continue;
						if (accountCheckedInterval != -2L && ExchangeService.isPeakInterval(syncInterval))
							continue;
						long mailboxId = c.getLong(0);
						int mailboxType = c.getInt(5);
						String pimId = c.getString(2);
						if (isPingAble(account, mailboxType, pimId)) {
							// Returns on the first pingable mailbox with ping status 1. The
							// finally block still closes the cursor.
							if (ExchangeService.pingStatus(mailboxId) == 1)
								return true;
						}
					} while (c.moveToNext());
				}
			} finally {
				c.close();
			}
		}
		return false;
	}
	
	private void waitDuringCompleteSync(long accountId, int mailboxSyncInterval, long waitingTime) {
		if (ExchangeService.isManualSyncWhenRoaming(mContext, accountId)) {
			return;
		}
		android.accounts.Account account = new android.accounts.Account(mAccount.mEmailAddress, "com.android.exchange");
		long accountSyncInterval = mailboxSyncInterval;
		// This stays -1 unless the account interval is -3, so in that case peak-interval mailboxes
		// are always skipped by isSyncing.
		long accountCheckedInterval = -1L;
		
		if (accountSyncInterval == -3) {
			accountCheckedInterval = ExchangeService.getCurrentPeakScheduleSyncInterval(mContext, mAccount.mId);
			accountCheckedInterval = ExchangeService.convertInterval(accountCheckedInterval);
		}
		long endTime = System.currentTimeMillis() + waitingTime;
		try {
			// Polls once a minute and stops at the deadline, on mStop, or when nothing is syncing
			// any more.
			while ((endTime > System.currentTimeMillis()) && !mStop) {
				if (!isSyncing(account, accountId, accountSyncInterval, accountCheckedInterval))
					break;
				sleep(60 * 1000, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean isPingAble(android.accounts.Account account, int mailboxType, String pimId) {
		boolean pingAble = false;
    	switch (mailboxType) {
    		case 0:
    		case 1:
    		case 5:
    		case 6:
    		case 7:
    			// Mail types need only the account's auto-sync setting. Calendar, tasks and notes
    			// also need their per-folder enable check. Types 3, 4 and unlisted types are never
    			// pingable.
    			pingAble = ContentResolver.getSyncAutomatically(account, "com.android.email.provider");
    			break;
    		case 65:
    		case 70:
    			pingAble = ContentResolver.getSyncAutomatically(account, "com.android.calendar");
    			if (!CalendarSyncEnabler.isSyncEnable(mContext, account.name, pimId))
    				pingAble = false;
    			break;
    		case 66:
    		case 80:
    			pingAble = ContentResolver.getSyncAutomatically(account, "com.android.contacts");
    			break;
    		case 3:
    		case 4:
    			pingAble = false;
    			break;
    		case 67:
    		case 71:
    			pingAble = ContentResolver.getSyncAutomatically(account, "com.motorola.blur.tasks.provider");
    			if (!TasksJobSyncAdapter.isSyncEnable(mContext, account.name, pimId))
    				pingAble = false;
    			break;
    		case 72:
    		case 73:
    			pingAble = ContentResolver.getSyncAutomatically(account, "com.rentebex.eas.providers.notes");
    			if (!NotesJobSyncAdapter.isSyncEnable(mContext, account.name, pimId))
    				pingAble = false;
    			break;
    		default:
    			break;
		}
    	if (!pingAble)
    		return false;
		return true;
	}

	private void sleep(long ms, boolean runAsleep) {
		if (runAsleep) {
			// The registration gets 5 s more than the sleep itself. runAwake in finally always
			// undoes it, including after an interrupt.
			ExchangeService.runAsleep(mMailboxId, ms + 5000L);
		}
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// This is fine; we just won't sleep the full time
		} finally {
			if (runAsleep) {
				ExchangeService.runAwake(mMailboxId);
			}
		}
	}
    
    public int getBodyTruncateSize() {
		return mAccount.mBodyTruncationSize;
	}
 	
	public int getCalendarFilter(int calendarFilterLimit) {
		int calendarFilter;
		// Only 0, 5, 6 and 7 pass through. Any other interval becomes 4.
		switch (mAccount.mCalendarInterval) {
	        case 0:
	        	calendarFilter = 0;
	            break;
	        case 5:
	        	calendarFilter = 5;
	            break;
	        case 6:
	        	calendarFilter = 6;
	            break;
	        case 7:
	            calendarFilter = 7;
	            break;
			default:
				calendarFilter = 4;
				break;
		}
		// The limit caps the filter only when it is positive and smaller. 0 or a negative limit
		// means no cap. Example: interval 7, limit 5 gives 5.
		if (calendarFilterLimit != 0 && calendarFilter > calendarFilterLimit && calendarFilterLimit >= 0) {
			calendarFilter = calendarFilterLimit;
		}
		return calendarFilter;
	}
    
    public boolean isAutoFilter() {
    	int lookback = mMailbox.mSyncLookback;
    	// Mailbox lookback 0, or mailbox type 0, falls back to the account's lookback.
    	if (lookback == 0 || mMailbox.mType == 0) {
    		lookback = mAccount.mSyncLookback;
    	}
    	return (lookback == -2);
    }
    
	public int getEmailFilter(int emailFilterLimit) {
    	int lookback = mMailbox.mSyncLookback;
    	if (lookback == 0 || mMailbox.mType == 0) {
    		lookback = mAccount.mSyncLookback;
    	}
		return getEmailFilter(lookback, emailFilterLimit);
	}
	
	public static int getEmailFilter(int lookback, int emailFilterLimit) {
        int emailFilter = 2;
		// -2 maps like 2, and 6 maps to 0. Unknown values keep the default 2. Example: lookback 5,
		// limit 3 gives 3. Because 6 maps to 0, it is never capped by a positive limit.
		switch (lookback) {
			case -2:
			case 2:
                emailFilter = 2;
                break;
			case 1:
                emailFilter = 1;
                break;
			case 3:
                emailFilter = 3;
                break;
			case 4:
                emailFilter = 4;
                break;
			case 5:
                emailFilter = 5;
                break;
			case 6:
        		emailFilter = 0;
                break;
			default:
				break;
		}
		if (emailFilterLimit != 0 && emailFilter > emailFilterLimit && emailFilterLimit >= 0) {
			emailFilter = emailFilterLimit;
		}
		return emailFilter;
	}
	
    public void sync(AbstractJobSyncAdapter target) throws IOException {
    	Mailbox mailbox = target.mMailbox;
        boolean moreAvailable = true;
        boolean limitedSync = false;
        int maxLooping = 0;
        int moreAvailableTimes = 0;
        boolean isFirstSyncing = false;
        int syncTimes = 0;
        // An empty or "0" sync key marks a first sync, which enables the one-time empty-result
        // retry below.
        if (TextUtils.isEmpty(target.getSyncKey()) || "0".equals(target.getSyncKey())) {
        	isFirstSyncing = true;
        }
        
        // The outer loop also runs while requests are pending, even when the server has nothing
        // more.
        while (!mStop && (moreAvailable || hasPendingRequests())) {
            if (!hasConnectivity()) {
                Email.w(mContext, TAG, "No connectivity in sync; finishing sync");
                // Loss of connectivity reports 36864 for every queued attachment, fetch and S/MIME
                // request before exiting with status 9.
                callTheCallbackOfRequest(36864);
            	mExitStatus = 9;
            	target.stopSync("network error.");
                return;
            }

            // Refresh the account (for syncKey)
            mAccount.refresh(mContext);
            String mailboxName = target.getCollectionName();
            String syncKey = target.getSyncKey();

            Policy policy = Policy.restorePolicyWithIdProxy(mContext, mAccount.mPolicyKey);

            // Loop through our pending requests, executing each one
            while (true) {
                Request req;
                // The request is only peeked, not polled, so it stays queued while it runs and
                // callTheCallbackOfRequest can still report it. The lock is released during the
                // work so other threads can enqueue.
                synchronized (mRequestQueue) {
                    if (mRequestQueue.isEmpty())
                        break;
                    req = mRequestQueue.peek();
                }
                
                if (req instanceof PartRequest) {
        		    // Attachment traffic is tagged separately, then the tag is set back to sync
        		    // flags.
        		    TrafficStats.setThreadStatsTag(TrafficFlags.getAttachmentFlags(mContext, mAccount));
                    loadAttachment((PartRequest)req, policy, false);
                    TrafficStats.setThreadStatsTag(TrafficFlags.getSyncFlags(mContext, mAccount));
                } else if (req instanceof MeetingResponseRequest) {
                    sendMeetingResponse((MeetingResponseRequest)req);
                } else if (req instanceof MessageMoveRequest) {
                	MessageMoveRequest r = (MessageMoveRequest) req;
                	messageMoveRequest(new MessageMoveRequest[] {r});
                } else if (req instanceof FetchRequest) {
                	fetchItem((FetchRequest) req, policy);
                } else if (req instanceof FetchSMIMERequest) {
                	fetchSMIME((FetchSMIMERequest) req, policy);
                }
                synchronized (mRequestQueue) {
                    // Removed only after processing, by identity, under the same lock.
                    mRequestQueue.remove(req);
                }
            }
            if (mailbox.mServerId == null) {
            	Email.w(mContext, TAG, "sync,error servierid is null, className : " + mailboxName + " syncKey: " + syncKey);
            	return;
            }

            if (!target.isSyncable()) {
            	target.stopSync("Target is not syncable.");
            	mExitStatus = 9;
            	return;
            }
            
            int processType = doMoveMessageTo(mContext, mailbox.mId);
            // A move result is only acted on before any continuation round has run. Reason 9 maps
            // a failed move to an exit status. Reason 8 ends with status 0 right after the move,
            // without syncing.
            if (moreAvailable && moreAvailableTimes > 0) {
            	// The result of the move is only checked before further sync rounds have started
            } else if (mSyncReason == 9) {
            	if (!JobMoveSync.isSuccess(processType)) {
            		if (processType == -7 || processType == -8) {
            			mExitStatus = 4;
            		} else if (processType == 401) {
            			mExitStatus = 2;
            		} else if (EasCommonException.isCriticalIOException(processType)) {
                		mExitStatus = 10;
            		} else {
            			mExitStatus = 1;
            		}
            		return;
            	}
            } else if (mSyncReason == 8) {
            	mExitStatus = 0;
            	return;
            }

            if (moreAvailable) {

                Email.mailboxLog(mContext, mAccount, mailbox, "Sync has started, syncKey as "+target.getSyncKey());
                // True only on the single retry round after an out-of-memory failure, because
                // syncTimes is reset after every completed run.
                limitedSync = (syncTimes > 0);

                JobSyncProxy.Configure conf = new JobSyncProxy.Configure(this, policy, limitedSync, false);
                conf.config(mailboxName);
                
                Properties auth = getAuth(true);
                int syncStartStatus = 0;
                JobSync job = new JobSync(mContext, this, target, mailbox.mServerId, mailbox.mType, conf, mProtocolVersionDouble);
                try {
                	syncStartStatus = job.run(mAccount, auth);
                	// After a protocol error with MIME, messageFormat is set to 0 both in the
                	// provider and in memory, and the job runs exactly once more.
                	if (true == job.isProtocolErrorDuringSyncMIME(syncStartStatus, mailboxName)) {
                		ContentValues cvAccount = new ContentValues();
                		cvAccount.put("messageFormat", Integer.valueOf(0));
                		mContentResolver.update(ContentUris.withAppendedId(Account.CONTENT_URI, mAccount.mId),
                				cvAccount, null, null);
                		mAccount.mMessageFormat = 0;
                		syncStartStatus = job.run(mAccount, auth);
                	}
                	moreAvailable = job.isMoreAvailable();
                    if (!job.isSuccess(syncStartStatus)) {
                    	target.stopSync("Sync failed(" + syncStartStatus + ")");
                    	moreAvailable = false;
                        switch(syncStartStatus) {
                            case 4:
                            case 5:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            	mExitStatus = 10;
                                Email.mailboxLog(mContext, mAccount, mailbox, "Sync has failed, statusCode :" + syncStartStatus);                                
                            	return;
                            // Status 7 ends the loop without setting an error, so mExitStatus
                            // becomes 0 unless pending requests keep the loop alive.
                            case 7:
                            	break;
                            case 177:
                            	mExitStatus = 6;
                                Email.mailboxLog(mContext, mAccount, mailbox, "Sync has failed, statusCode :" + syncStartStatus);                                
                            	return;
                            default: 
                            	if (CommandStatusException.CommandStatus.isDeniedAccess(syncStartStatus)) {
                                    mExitStatus = 7;
                                    Email.mailboxLog(mContext, mAccount, mailbox, "Sync has failed, statusCode :" + syncStartStatus);                                
                                    return;
                            	} else if (CommandStatusException.CommandStatus.isTransientError(syncStartStatus)) {
                            	    mExitStatus = 1;
                            	    Email.mailboxLog(mContext, mAccount, mailbox, "Sync has failed, statusCode :" + syncStartStatus);                                
                            	    return;
                            	}
                                break;
                        }                    	
                    }
                    
                    if (job.isSuccess(syncStartStatus) && job.canFetchItems(this, mailboxName, mMailbox.mId)) {
                    	moreAvailable = true;
                    }
                    
                    if (job.isSuccess(syncStartStatus) && !moreAvailable && target.hasMoreItemToSync()) {
                    	moreAvailable = true;
                    	// For capped targets, at most 100 rounds are forced by hasMoreItemToSync.
                    	// The counter is shared with the isLooping check below, which resets it to
                    	// 0 whenever the job is not looping.
                    	if (target.isLimitedMaximumLooping()) {
	                    	//Breaks the dead locking if it has been looped more than 100 times.
	                    	maxLooping++;
	                    	if (maxLooping > 100) {
	                    		moreAvailable = false;
	                    	}
                    	}
                    }
                    
                    if (job.isSuccess(syncStartStatus)) {
                    	target.setAutomaticLookback();
                    }
                    
                    // Some servers return no items on the first sync; retry once for these collections
                    if (job.isSuccess(syncStartStatus) && isFirstSyncing && mChangeCount == 0 && !moreAvailable) {
                		// Cleared before the check, so this retry happens at most once per sync()
                		// call. It applies only to hosts ending in ".google.com" and the Email,
                		// Calendar and Contacts collections.
                		isFirstSyncing = false;
                		Boolean needsRetry;                		
                		String hostAddress = mHostAddress;
                		if (TextUtils.isEmpty(hostAddress)) {
                			needsRetry = false;
                		} else {
	                		hostAddress = hostAddress.trim().toLowerCase();
	                		needsRetry = hostAddress.endsWith(".google.com") ? true : false;
                		}
                		if (needsRetry) {
	                		String clssName = target.getCollectionName();
	                		if ("Email".equals(target.getCollectionName()) || 
	                				"Calendar".equals(target.getCollectionName()) ||
	                				"Contacts".equals(target.getCollectionName())) {
	                			Log.w(TAG, "retry..." + clssName);
	                			
	                            moreAvailable = true;
	                    	}
                		}
                	}
                    
                    if (moreAvailable)
                    	moreAvailableTimes++;
                    // Resetting here lets a later -106 failure earn its own single retry.
                    syncTimes = 0;
                    
                    if (job.isLooping()) {
                    	maxLooping++;
                    	Email.d(mContext, TAG, "** Looping: " + maxLooping);
                    	if (moreAvailable && maxLooping > 100) {
                    		Email.d(mContext, TAG, "** Looping force stopped");
                    		moreAvailable = false;
                    	}
                    } else {
                    	maxLooping = 0;
                    }
                    Email.mailboxLog(mContext, mAccount, mailbox, "Sync has finished, moreAvailable :" + moreAvailable
                    		+ ", statusCode :" + syncStartStatus);
                    
                } catch (EasCommonException e) {
                	e.printStackTrace();
                	syncStartStatus = e.getStatusCode();
	                Email.mailboxLog(mContext, mAccount, mailbox, "Sync has failed, statusCode :" + syncStartStatus);                    
	                if (syncStartStatus == -7 || syncStartStatus == -8) {
	                	mExitStatus = 4;
	                } else if (syncStartStatus == 401) {
	                	mExitStatus = 2;
	                } else if (EasCommonException.isCriticalIOException(syncStartStatus)) {
	                	mExitStatus = 10;
	                } else if (CommandStatusException.CommandStatus.isNeedsProvisioning(syncStartStatus)) {
	                    mExitStatus = 4;
	                } else if (CommandStatusException.CommandStatus.isDeniedAccess(syncStartStatus)) {
	                    mExitStatus = 5;
	                } else if (CommandStatusException.CommandStatus.isTransientError(syncStartStatus)) {
	                	mExitStatus = 1;
	                } else if (CommandStatusException.CommandStatus.isFatalNetworkError(syncStartStatus)) {
	                	mExitStatus = 3;
	                } else {
	                	mExitStatus = 1;
	                }
	                target.stopSync("EasCommonException(" + syncStartStatus + ")");
                	// -106 is retried once, with limitedSync true on the next round. A second -106
                	// in a row, or any other code, ends the sync with the status chosen above.
                	if (syncStartStatus == -106 && syncTimes == 0) {
                		Email.d(mContext, TAG, "** sync error (out_of_memory) and then retry only once.");
                		syncTimes++;
                		moreAvailable = true;
                	} else {
                		return;
                	}
                } 
            }
        }
        mExitStatus = 0;
    }
	
	private void callTheCallbackOfRequest(int errorCode) {
		synchronized (mRequestQueue) {
            if (!mRequestQueue.isEmpty()) {
            	// Requests are reported but not removed. A PartRequest without an attachment gets
            	// no callback.
            	for (Request req: mRequestQueue) {
            		if (req instanceof PartRequest) {
                        PartRequest partReq = (PartRequest)req;
                        if (partReq.mAttachment != null) {
                            doStatusCallback(partReq.mMessageId, partReq.mAttachment.mId, errorCode);
                        }
            		} else if (req instanceof FetchRequest){
            			doFetchStatusCallback(req.mMessageId, errorCode, true);
            		} else if (req instanceof FetchSMIMERequest){
            			doFetchStatusCallback(req.mMessageId, errorCode, true);
            		}
            	}
        	}
		}
	}
    
    protected boolean setupService() {
        // Set up our thread
        synchronized (getSynchronizer()) {
            mThread = Thread.currentThread();
            // Runs at background priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            TAG = mThread.getName();
        }
        
        // Get our account object, ready it, register it as mAccount
        mAccount = Account.restoreAccountWithId(mContext, mAccount.mId);
        if (mAccount == null)
            return false;
        
        // Get our Mailbox, set up ContentValues
        mMailbox = Mailbox.restoreMailboxWithId(mContext, mMailbox.mId);
        if (mMailbox == null)
            return false;
        
        // Get the HostAuth (we might have been changed while starting up...)
        HostAuth ha = HostAuth.restoreHostAuthWithId(mContext, mAccount.mHostAuthKeyRecv);
        if (ha == null)
            return false;
        
        mHostAddress = ha.mAddress;
        mUserName = ha.mLogin;
        mPassword = ha.mPassword;

        try {
            // Set up our connection parameters
            setConnectionParameters((ha.mFlags & 1) != 0,
                    (ha.mFlags & 8) != 0, ha.mClientCertAlias);
        } catch (CertificateException e1) {
            userLog("Couldn't retrieve certificate for connection");
            try {
                ExchangeService.callback().syncMailboxStatus(
                        mMailboxId, 36897, 0/*statusCode*/);
            } catch (RemoteException ignore) {}
            return false;
        }

        // Set up our protocol version from the Account
        mProtocolVersion = mAccount.mProtocolVersion;
        if (mProtocolVersion == null) {
            // With no stored version, 2.5 is assumed. A non-numeric stored version makes
            // parseDouble throw.
            mProtocolVersion = "2.5";
        }
        mProtocolVersionDouble = Double.parseDouble(mProtocolVersion);
        
        Policy policy = Policy.restorePolicyWithId(mContext, mAccount.mPolicyKey);
        // A policy that requires external encryption but is not active causes the account's
        // security state to be reset.
        if (policy != null && policy.mRequireEncryptionExternal &&
                !SecurityPolicyDelegate.isActive(mContext, policy)) {
            resetSecurityPolicies();
        }
        return true;
    }
	
    private void resetSecurityPolicies() {
        ContentValues cv = new ContentValues();
        // Clearing the flags and the security sync key, then calling policiesRequired, puts the
        // account back into a policy-required state.
        cv.put("securityFlags", 0);
        cv.putNull("securitySyncKey");
        long accountId = mAccount.mId;
        mContentResolver.update(ContentUris.withAppendedId(Account.CONTENT_URI, accountId), cv, null, null);
        SecurityPolicyDelegate.policiesRequired(mContext, accountId);
    }
}
