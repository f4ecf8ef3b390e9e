package com.rentebex.eas.engine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.rentebex.eas.Eas;
import com.rentebex.eas.Email;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.job.JobPing;
import com.rentebex.eas.engine.job.JobSyncFolderHierarchy;
import com.rentebex.eas.engine.job.adapter.AccountJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.CalendarJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.ContactsJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.job.adapter.NotesJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.TasksJobSyncAdapter;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.StatusElement;
import com.rentebex.eas.engine.provider.MailboxUtilities;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import org.apache.http.NoHttpResponseException;

/**
 * Runs the account-level work over EAS: a FolderSync through runFolderHierarchy, then a Ping loop
 * that watches the account's push mailboxes and starts syncs when the server reports changes.
 */
public class EasSyncService extends AbstractSyncService implements EASCommandBase.CommandNotifier {
	private ArrayList<String> mPingChangeList;
	private final String[] mBindArguments;
	int mPingMinHeartbeat;
	private boolean mPostAborted;
	private boolean mPostReset;
	public ContentResolver mContentResolver;

	/**
	 * Performs FolderSync
	 *
	 * @param isInitCall run the folder sync even if the account is already initialized
	 * @return false if the folder sync failed or was stopped, true otherwise
	 * @throws java.io.IOException
	 */
	private boolean runFolderHierarchy(boolean isInitCall) throws IOException {
		// An initialized account with push or a periodic interval skips the folder sync
		// for sync reasons 1 and 2
		if (!isInitCall) {
			long syncInterval = mAccount.mSyncInterval;
			// -3 is resolved through the current peak schedule, so the skip test below compares
			// the effective interval.
			if (syncInterval == -3L){
				syncInterval = ExchangeService.convertInterval(ExchangeService.getCurrentPeakScheduleSyncInterval(mContext, mAccount.mId));
			}
			// Only sync reasons 1 and 2 can skip. The skip also needs push (-1) or a positive
			// interval, and a sync key other than "0".
			if ((mSyncReason == 2 || mSyncReason == 1) &&
					(syncInterval == -1L || syncInterval > 0L) &&
					!"0".equals(mAccount.mSyncKey)) {
				return true;
			}
		}
		Email.i(mContext, TAG, "Sending Account syncKey: " + mAccount.mSyncKey);

		try {
			JobSyncFolderHierarchy job = new JobSyncFolderHierarchy(mContext, this, new AccountJobSyncAdapter(mMailbox, this));
			if (mStop) return false;
			// Read before job.run, so this reflects the sync key as it stood before this
			// FolderSync.
			boolean bInitSync = "0".equals(mAccount.mSyncKey);
			int status = job.run(mAccount, getAuth(true));
			// An invalid sync key returns false without throwing. Any other non-success status
			// throws, and the catch below rethrows it with the same message.
			if (status != StatusElement.SUCCESS.enumValue()) {
				if (status == StatusElement.INVALID_SYNC_KEY.enumValue()) {
					Email.w(mContext, TAG, "invalid sync key. Folder Sync");
					return false;
				} else {
					Email.w(mContext, TAG, "Folder Sync response error (" + status + ")");
					throw new IOException("Folder status error");
				}
			}
			
			Email.i(mContext, TAG, "succeed. Folder Sync");

			android.accounts.Account account = new android.accounts.Account(mAccount.mEmailAddress, "com.android.exchange");
			if(bInitSync) {
				// Set whether or not the account's mailboxes are syncable
				long id = mAccount.mId;
				checkedIsSyncable(mContext, id, account, 67, "com.motorola.blur.tasks.provider");
				checkedIsSyncable(mContext, id, account, 66, "com.android.contacts");
				checkedIsSyncable(mContext, id, account, 72, "com.rentebex.eas.providers.notes");
				checkedIsSyncable(mContext, id, account, 65, "com.android.calendar");
				// When this check returns false for type 0, a type-0 mailbox is found or created
				// for the account.
				if (!checkedIsSyncable(mContext, id, account, 0, "com.android.email.provider")) {
					EasOutboxService.findOrCreateMailboxOfType(mContext, id, 0);
				}
				Utils.contactSettingForDisplayGroup(mContext, mAccount.mEmailAddress);

			} else {
				CalendarJobSyncAdapter.CalendarsFolderOperations.restore(mContext, mAccount.mId, account.name);
				ContactsJobSyncAdapter.ContactsFolderOperations.restore(mContext, mAccount.mId, account.name);
				TasksJobSyncAdapter.TasksFolderOperations.restore(mContext, mAccount.mId, account.name);
				NotesJobSyncAdapter.NotesFolderOperations.restore(mContext, mAccount.mId, account.name);
			}
		} catch (IOException e) {
			Email.e(mContext, TAG, "IOException in Folder Sync");
			// The original message is dropped, so every IOException from this block surfaces as
			// "Folder status error".
			throw new IOException("Folder status error");
		} catch (EasCommonException e){
			// Maps the failure to mExitStatus: -7/-8 give 4, -6 gives 3, 401 gives 2. A network
			// error gives 10 if critical or 500, otherwise 1. Anything else gives 3. All of these
			// return false.
			int errorCode = e.getStatusCode();
			if (errorCode == -7 || errorCode == -8) {
				Email.e(mContext, TAG, "EasCommonException in Folder Sync (provision error)");
				mExitStatus = 4;
			} else if(errorCode == -6){
				Email.e(mContext, TAG, "EasCommonException in Folder Sync (invalild eas response)");
				mExitStatus = 3;
			} else if (errorCode == 401) {
				Email.e(mContext, TAG, "EasCommonException in Folder Sync (login failure)");
				mExitStatus = 2;
			} else if (e.isNetworkError()) {
				Email.e(mContext, TAG, "EasCommonException in Folder Sync (network error)");
				if(EasCommonException.isCriticalIOException(errorCode) || errorCode == 500){
					mExitStatus = 10;
				} else {
					mExitStatus = 1;
				}
				 
			} else {
				Email.e(mContext, TAG, "EasCommonException in Folder Sync("+ errorCode + ")");
				mExitStatus = 3;
			}
			return false;
		} catch (Exception e) {
			// Any other exception is only logged, and the folder sync still reports true.
			Email.errorLog(mContext, TAG, "Exception in Folder Sync", e);
			return true;
		}
		
		return true;
	}

    /**
     * Builds a selection that always binds the account as its one argument. For example, email
     * plus calendar gives "accountKey=?  and type in (0, 65) ". With no flag set, only the account
     * clause is returned.
     */
    private String buildWhereInSchedule(boolean enabledEmail, boolean enabledContacts, boolean enabledCalendar, boolean enabledTasks, boolean enabledNotes){
    	StringBuffer sb = new StringBuffer();   	
    	sb.append("accountKey=? ");

    	boolean isCloudSync = enabledEmail || enabledContacts || enabledCalendar || enabledTasks || enabledNotes;
    	if(isCloudSync){
    		sb.append(" and type in (");
    		if(enabledEmail)
    			sb.append(0).append(", ");
    		if(enabledContacts)
    			sb.append(66).append(", ");
    		if(enabledCalendar)
    			sb.append(65).append(", ");
    		if(enabledTasks)
    			sb.append(67).append(", ");
    		if(enabledNotes)
    			sb.append(72).append(", ");
    		// Drop the trailing ", "
    		String temp = sb.substring(0, sb.length() - 2);
    		sb = new StringBuffer(temp);
    		sb.append(") ");
    	}
    	return sb.toString();
    }

	private boolean isLikelyNatFailure(final String message) {
		// A null message is never treated as a NAT failure.
		return null != message && message.contains("reset by peer");
	}

    /**
     * Loop to run the Ping command
     * @throws java.io.IOException
     * @throws StaleFolderListException if the server requires a folder sync
     * @throws IllegalHeartbeatException if the heartbeat is outside of range
     * @throws SecurityException if the account is on security hold
     */
    private void runPingLoop() throws IOException, StaleFolderListException, IllegalHeartbeatException, SecurityException {
    	int pingHeartbeat = getPingHeartbeatInterval(false);
    	Email.accountLog(mContext, mAccount, "runPingLoop pingHeartbeat :" + pingHeartbeat);

    	// Bounds one call to 2,390,000 ms, about 39.8 minutes. The loop also ends as soon as mStop
    	// is set.
    	long endTime = System.currentTimeMillis() + 2390000L;
    	int pingWaitCount = 0;
    	HashMap<String, Integer> pingErrorMap = new HashMap<String, Integer>();
    	ArrayList<String> readyMailboxes = new ArrayList<String>();
    	ArrayList<String> notReadyMailboxes = new ArrayList<String>();
    	int countNeedRestart = 0;
    	ArrayList<JobPing.PingFolder> foldersToPing = new ArrayList<JobPing.PingFolder>();
    	while(System.currentTimeMillis() < endTime && !mStop) {
			MailboxUtilities.checkMailboxConsistency(mContext, mAccount.mId);
			// Check whether we're still syncable
			if(!Account.isValidId(mContext, mAccount.mId)){
				Log.e(TAG, "The account has been deleted!!");
				return;
			} else
				mAccount.refresh(mContext);

			// A null or "0" sync key means no FolderSync has completed, so pinging is not
			// possible.
			if(mAccount.mSyncKey == null || "0".equals(mAccount.mSyncKey))
				throw new IOException();

			waitDuringCompleteSync(mAccount.mId, mAccount.mSyncInterval, 480000L);

			int pingBoxes = 0, notPingable = 0, pingErrorBoxes = 0;
			boolean needsRequest = false;
			
			// Only mailboxes with syncInterval -4, -2, -3 or -7 are candidates, and type 68 is
			// excluded.
			Cursor c = mContentResolver.query(Mailbox.CONTENT_URI, Mailbox.CONTENT_PROJECTION,
					"accountKey=" + mAccount.mId + " AND (syncInterval IN (-4,-2,-3,-7)) AND type!=\"68\"", null, null);
			notReadyMailboxes.clear();
			readyMailboxes.clear();
			foldersToPing.clear();
			int maxPingFoldersInPingBulk = mAccount.mMaxPingFolder;
			if (c != null) {
				try {
					android.accounts.Account account = new android.accounts.Account(mAccount.mEmailAddress, "com.android.exchange");
					long peakSchedule = ExchangeService.getCurrentPeakScheduleSyncInterval(mContext, mAccount.mId);
					long peakSyncInterval = ExchangeService.convertInterval(peakSchedule);
					while (c.moveToNext()) {
						// These three checks depend only on the account, so when one holds, every
						// row is skipped and nothing is pinged this pass.
						if(ExchangeService.isManualSyncWhenRoaming(mContext, mAccount.mId))
							continue;
						if((mAccount.mFlags & 0x2000) > 0)
							continue;
						
						// 동기화 대상이 아니라면, 
						if(ExchangeService.isFailOverToPollWhenPushFaileds(peakSyncInterval, mAccount.mId))
							continue;

						long syncInterval = c.getLong(9);
						// Peak-interval mailboxes are left out while the current peak interval is
						// push (-1).
						if(ExchangeService.isPeakInterval(syncInterval) && peakSyncInterval == -1L)
							continue;

						int type = c.getInt(5);
						long mailboxId = c.getLong(0);
						String serverId = c.getString(2);
						if (isPingAble(account, type, serverId)){
							++pingBoxes;
							int pingStatus = ExchangeService.pingStatus(mailboxId);
							String mailboxName = c.getString(1);
							if (pingStatus == 0) {
								String m = c.getString(7);
								// A null or "0" value in column 7 means the box can't be pinged
								// yet. A -7 box is moved to -3 and a -4 box to -2. Any row
								// actually updated sets needsRequest.
								if (m == null || m.equals("0")) {
									// Can't ping yet
									--pingBoxes;
									if(isPingAble(account, type, serverId)){
										++notPingable;
										if(syncInterval == -7L) {
											ContentValues cv = new ContentValues();
											cv.put("syncInterval", -3); 
											int returnValue = mContentResolver.update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailboxId), cv, null, null);
											if (returnValue > 0) needsRequest = true;
										} else if (syncInterval == -4L){
											ContentValues cv = new ContentValues();
											cv.put("syncInterval", -2); 
											int returnValue = mContentResolver.update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailboxId), cv, null, null);
											if (returnValue > 0) needsRequest = true;
										}
									}
									continue;
								}
								// Otherwise, we're going to be in a ping...
								++pingErrorBoxes;
								foldersToPing.add(new JobPing.PingFolder(c.getString(2), getTargetCollectionClassFromCursor(c)));
								readyMailboxes.add(mailboxName);
							}
							else if (pingStatus == 1) {
								notReadyMailboxes.add(mailboxName);
							} else if (pingStatus == 2) {
								notReadyMailboxes.add(mailboxName);
							} else if (pingStatus == 3) {
								// A box in error state is removed from pingBoxes so it does not
								// hold back the ping.
								--pingBoxes;
								Email.d(mContext, mailboxName, " in error state; ignore");
							}
						}
					}
				} finally {
					c.close();
				}
			}
			
			// Each not-ready wait sleeps 120 s. After more than 5 waits, about 12 minutes, the
			// ping is forced with the boxes that are ready.
			boolean forcePingNow = (!notReadyMailboxes.isEmpty() && pingWaitCount > 5);
			if(needsRequest){
				ExchangeService.kick("change peak_ping boxes to peak");
				countNeedRestart ++;
				// ExchangeService is kicked and the scan restarts up to 5 times in a row. The
				// sixth time, the ping is forced.
				if(countNeedRestart <= 5) continue;
				
				forcePingNow = true;
			}
			
			countNeedRestart = 0;
			
			if(Eas.USER_LOG){
				if (!notReadyMailboxes.isEmpty()){
					Email.log(TAG, "Ping not ready for: " + notReadyMailboxes);
				}
				if(!readyMailboxes.isEmpty()){
					Email.log(TAG, "Ping ready for: " + readyMailboxes);
				}
			}

			if(pingErrorBoxes > 0 && (pingErrorBoxes == pingBoxes || forcePingNow)) {
				// Reset the abort and reset flags for this ping
				pingWaitCount = 0;
				mPostAborted = false;
				mPostReset = false;

				// Check for stop here
				if (mStop) {
					Email.i(mContext, mAccount.mDisplayName, "Stopping pingLoop");
					return;
				} else if ((mAccount.mFlags & 0x20) != 0) {
					Email.i(mContext, mAccount.mDisplayName, "Stopping pingLoop (security hold)");
					throw new SecurityException();
				}

				// Start timing now for the NAT failure check below
				long pingTime = SystemClock.elapsedRealtime();
				String pingError = null;
				boolean forcePingResend = false;
				try {
					if(forcePingNow){
						Email.i(mContext, TAG, "Forcing ping after waiting for all boxes to be ready");
						forcePingNow = false;
						forcePingResend = true;
					}
					
					Email.i(mContext, mAccount.mDisplayName, "Ping ready for: " + readyMailboxes + ", Heartbeat :" + getPingHeartbeatInterval(forcePingResend));
					// Trims the folder list to the account's stored maximum. That maximum is
					// lowered on TOO_MANY_FOLDERS.
					foldersToPing = JobPing.limitedPingFolder(foldersToPing, maxPingFoldersInPingBulk); 
					JobPing job = new JobPing(mContext, this, getAuth(true), getPingHeartbeatInterval(forcePingResend), foldersToPing);
					job.run();
					int pingResult = job.getStatus();
					Email.i(mContext, mAccount.mDisplayName, "Ping response (if status <= 0, it is exception): " + pingResult);
					if(pingResult <= 0){
						// The ping command failed; check the exception it ended with
						Exception exception = job.getException();
						if(exception == null)
							throw new IOException();
						else {
							int status = EasCommonException.handleException(mContext, TAG, exception);
							// Only -2 and -12 are retried in the loop, and -2 first waits 2
							// minutes. NoHttpResponseException, -13 and -3 also switch the account
							// from push to polling before the IOException.
							boolean recoverable = (status == -2) || (status == -12);
							if(!recoverable){
								if((exception instanceof NoHttpResponseException) || (status == -13) ||
										(status == -3)){
									ExchangeService.failOverToPollWhenPushFaileds(mAccount.mId, 0, true);
								} 

								throw new IOException(exception.getMessage());
							} else {
								if(status == -2)
									sleep(120000L, true);
							}
						}
					} else {
						ExchangeService.removeFromSyncErrorMap(mMailboxId);
						
						if(pingResult == com.rentebex.eas.engine.protocol.namespace.Ping.StatusElement.INTERVAL_EXPIRED.enumValue()){
							// An expired forced ping loops without raising the heartbeat.
							if(forcePingResend) continue;
							
							pingHeartbeat = pingHeartbeatIncrease();
							Email.d(mContext, TAG, "Increasing ping heartbeat to " + pingHeartbeat + "s");
						} else if (pingResult == com.rentebex.eas.engine.protocol.namespace.Ping.StatusElement.TOO_MANY_FOLDERS.enumValue()){
							// Persists the server's limit so the next pass sends no more folders
							// than this.
							mAccount.mMaxPingFolder = job.getMaxFolders();
							ContentValues cv = new ContentValues();
							cv.put("maxPingFolder", mAccount.mMaxPingFolder);
							ContentResolver cr = mContext.getContentResolver();
							cr.update(ContentUris.withAppendedId(Account.CONTENT_URI, mAccount.mId), cv, null, null);
						} else if(pingResult == com.rentebex.eas.engine.protocol.namespace.Ping.StatusElement.CHANGES_OCCURRED.enumValue()){
							// Index 0 binds the account and index 1 the serverId, so
							// mBindArguments needs at least two slots.
							mBindArguments[0] = Long.toString(mAccount.mId);
							mPingChangeList = job.getFolderList();
							for(String serverId: mPingChangeList) {
								mBindArguments[1] = serverId;
								Cursor inboxMailbox = mContentResolver.query(Mailbox.CONTENT_URI,
										Mailbox.CONTENT_PROJECTION,
										"accountKey=? and serverId=?",
										mBindArguments, null);
								if (inboxMailbox == null) continue;
								try {
									if (!inboxMailbox.moveToFirst()) continue;
									String status = inboxMailbox.getString(14);
									int type = ExchangeService.getStatusType(status);
									// Status type 3 is the ping status
									if (type == 3) {
										// pingErrorMap counts changes reported with a zero change
										// count per serverId. The first two occurrences still
										// start a sync. The third triggers push fallback instead,
										// and no sync is started.
										int changeCount = ExchangeService.getStatusChangeCount(status);
										if (changeCount > 0) {
											pingErrorMap.remove(serverId);
										} else if (changeCount == 0) {
											// Retry once more before falling back from push for this mailbox
											String mailboxName = inboxMailbox.getString(1);
											Integer failures = pingErrorMap.get(serverId);
											if (failures == null) {
												Email.i(mContext, TAG, "Last ping reported changes in error for: " + mailboxName);
												pingErrorMap.put(serverId, 1);
											} else if (failures > 1) {
												ExchangeService.pushFallback(inboxMailbox.getLong(0));
												Email.e(mContext, TAG, "push faillback!! : " + mailboxName);
												continue;
											} else {
												Email.i(mContext, TAG, "Last ping reported changes in error for: " + mailboxName);
												pingErrorMap.put(serverId, failures + 1);
											}
										}
									}
									try {
										ExchangeService.startManualSync(inboxMailbox.getLong(0), 3, null);
									} catch (Exceptions.RequestSyncFailException e) {
										LogWriter.i(TAG, "Sync has failed[ping status:changes occurred]");
									}
								} finally {
									inboxMailbox.close();
								}
							}
						} else if(pingResult == com.rentebex.eas.engine.protocol.namespace.Ping.StatusElement.FOLDER_SYNC_REQUIRED.enumValue()
								|| pingResult == com.rentebex.eas.engine.protocol.namespace.Ping.StatusElement.REQUEST_ERROR.enumValue()){
							// Both statuses leave the loop so the caller can redo the folder
							// hierarchy.
							throw new StaleFolderListException();
						} else if(pingResult == com.rentebex.eas.engine.protocol.namespace.Ping.StatusElement.INTERVAL_OUT_OF_RANGE.enumValue()){
							throw new IllegalHeartbeatException(job.getHeartbeatInterval());
						} else if(pingResult == com.rentebex.eas.engine.protocol.namespace.Ping.StatusElement.NOT_ENOUGH_PARAMETER.enumValue()){
							ExchangeService.failOverToPollWhenPushFaileds(mAccount.mId, 0, true);
							throw new IOException("CRITICAL_ERROR");
						} else {
							// Unknown status
							throw new IOException();
						}
					}
				} catch(IOException e) {
					IOException ee = e;
					pingError = ee.getMessage();
					boolean hasMessage = (pingError != null);
					Email.d(mContext, TAG, "IOException runPingLoop: " + (hasMessage ? pingError : "[no message]"));
					// mPostReset suppresses the error and loops. An abort or NAT-like reset lowers
					// the heartbeat while it is above mPingMinHeartbeat. At the minimum, a NAT
					// failure within 2 seconds rethrows.
					if (mPostReset) {
						// Don't throw an exception; just loop around
					} else if (mPostAborted || isLikelyNatFailure(pingError)) {
						long pingLength = SystemClock.elapsedRealtime() - pingTime;
						if (pingHeartbeat > mPingMinHeartbeat) {
							pingHeartbeat = pingHeartbeatDecrease();
							Email.d(mContext, TAG, "Decreased ping heartbeat to " + pingHeartbeat + "s");
						} else if (mPostAborted) {
							// Nothing to do in this case
							Email.i(mContext, TAG, "Ping aborted; retry");
						} else if (pingLength < 2000L) {
							Email.i(mContext, TAG, "Abort or NAT type return < 2 seconds; throwing IOException");
							throw ee;
						} else {
							Email.i(mContext, TAG, "NAT type IOException");
						}
					} else {
						if (!hasMessage) {
							throw ee;
						} else if (pingError.contains("roken pipe") ||
								pingError.contains("Connection already") ||
								pingError.contains("Request already aborted")) {
							// Loop around and ping again
						} else if (pingError.contains("Request Forbidden") ||
								pingError.contains("Unauthorized")) {
							// Wait, then fall back from push to polling
							Email.d(mContext, TAG, "Account mailbox sleeping for 20m");
							// Forbidden or Unauthorized waits 20 minutes, then switches to polling
							// and ends with CRITICAL_ERROR.
							sleep(1200000L, true);
							ExchangeService.failOverToPollWhenPushFaileds(mAccount.mId, 0, true);
							throw new IOException("CRITICAL_ERROR");
						} else
							throw ee;
					}
				}
			} else if(forcePingNow) {
				Email.d(mContext, TAG, "pingLoop waiting 60s for any pingable boxes");
				sleep(60000L, true);
			} else if(pingBoxes > 0){
				// There's at least one pingable mailbox that isn't ready yet
				sleep(120000L, true);
				pingWaitCount++;
			} else if(notPingable > 0){
				Email.d(mContext, TAG, "pingLoop waiting for initial sync of " + notPingable + " box(es)");
				sleep(10000L, true);
			} else { // 아무것도 없다면!!!
				Email.d(mContext, TAG, "Account mailbox sleeping for 20m");
				sleep(1200000L, true);
			}
		}
    }

}
