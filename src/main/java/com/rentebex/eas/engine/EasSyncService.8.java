package com.rentebex.eas.engine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.emailcommon.TrafficFlags;
import com.android.emailcommon.eas.ExchangeContent;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.ProviderUnavailableException;
import com.rentebex.eas.Email;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.job.JobGetOof;
import com.rentebex.eas.engine.job.JobResolveRecipient;
import com.rentebex.eas.engine.job.JobSetOof;
import com.rentebex.eas.engine.job.JobValidateCert;
import com.rentebex.eas.engine.job.adapter.AbstractJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.CalendarJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.ContactsJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.job.adapter.EmailJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.NotesJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.TasksJobSyncAdapter;
import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.request.RequestPing;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.Settings.BodyTypeElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.SettingsElement;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

/**
 * Runs one mailbox sync on its own thread and, as the command notifier, arms and clears the
 * per-mailbox alarms around every HTTP request it sends.
 */
public class EasSyncService extends AbstractSyncService implements EASCommandBase.CommandNotifier  {
	public Double mProtocolVersionDouble;
	public String mProtocolVersion;
	protected String mDeviceId;

	/**
	 * volatile makes each assignment visible to other threads without taking the synchronizer
	 * lock; it is written only inside that lock here.
	 */
	private volatile HttpPost mPendingPost;

	public ContentResolver mContentResolver;

	@Override
	public void onRequestPrepared(EASRequest connection, int commandTimeout) {
		synchronized (getSynchronizer()) {
            mPendingPost = connection;
            // The margin lets the server answer late before the alarm fires; a 60000 ms timeout
            // gives a 90000 ms alarm.
            long alarmTime = commandTimeout + 30000;
            if (connection instanceof RequestPing)
                // Ping requests wait asleep; the alarm fires 30 seconds after
                // the ping timeout if no response has arrived
                ExchangeService.runAsleep(mMailboxId, alarmTime);
            else if (-1 != commandTimeout)
                ExchangeService.setWatchdogAlarm(mMailboxId, alarmTime);
        }
	}

	@Override
	public void onRequestExecuted(EASRequest connection, HttpResponse resp, int commandTimeout) {
		synchronized (getSynchronizer())
        {
            if (connection instanceof RequestPing) {
                ExchangeService.runAwake(mMailboxId);
            } else
                ExchangeService.clearWatchdogAlarm(mMailboxId);
            mPendingPost = null;
        }

	}

	@Override
	public void onResponsePrepared(EASRequest connection,
			EASResponse response) {
		// Do Nothing;

	}

	@Override
	public void run() {
	    try {
            if (!setupService())
				return;
			if (mStop)
				return;
			try {
                mDeviceId = ExchangeService.getDeviceId(mContext);
                int trafficFlags = TrafficFlags.getSyncFlags(mContext, mAccount);
                if ((mMailbox == null) || (mAccount == null))
                    return;
                else if (ExchangeService.isAccountMailboxType(mMailbox.mType)) {
                    // Account and email traffic use the sync flags unchanged; contacts and
                    // calendar OR in their own tag bits, and search mailboxes set no tag here.
                    TrafficStats.setThreadStatsTag(trafficFlags | 0);
                    runAccountMailbox();
                }
                else if (ExchangeService.isSearchMailboxType(mMailbox.mType))
                    runSearchMailbox();
                else {
					AbstractJobSyncAdapter target = null;
					if(ExchangeService.isContactsMailboxType(mMailbox.mType)) {
                        TrafficStats.setThreadStatsTag(trafficFlags | 0x40000);
                        target = new ContactsJobSyncAdapter(this);
                    } else if(ExchangeService.isCalendarMailboxType(mMailbox.mType)) {
                        TrafficStats.setThreadStatsTag(trafficFlags | 0x80000);
                        target = new CalendarJobSyncAdapter(this);
                    }
                    else if (ExchangeService.isNotesMailboxType(mMailbox.mType)) {
                        if (isSupportNotes()) {
                            if(Utils.hasNotesProvider(mContentResolver)) {
                                target = new NotesJobSyncAdapter(this);
                            }
                            else {
                                // Exit status 11 ends with no sync but reports the same callback
                                // status as success, without writing syncTime or syncStatus.
                                mExitStatus = 11;
                            }
                        } else {
                            mExitStatus = 11;
                        }
                    }
                    else if (ExchangeService.isTasksMailboxType(mMailbox.mType)) {
                        if (TasksJobSyncAdapter.hasTasksProvider(mContentResolver)) {
                            target = new TasksJobSyncAdapter(this);
                        }
                        else {
                            mExitStatus = 11;
                        }
                    }
                    else if(ExchangeService.isEmailMailboxType(mMailbox.mType)) {
                        TrafficStats.setThreadStatsTag(trafficFlags | 0);
                        target = new EmailJobSyncAdapter(this);
                    }

                    // No adapter means the mailbox has nothing to sync
                    if (target != null) {
                        do {
                            if (mRequestTime != 0) {
                                Email.d(mContext, TAG, "Looping for user request...");
                                mRequestTime = 0;
                            }
                            String syncKey = target.getSyncKey();
                            // Report the sync start for upsync reasons and initial syncs
                            if (mSyncReason >= 6
                                    || "0".equals(syncKey)) {
                                try {
                                    ExchangeService.callback().syncMailboxStatus(
                                            mMailboxId, 36865, 0);
                                } catch (RemoteException e) {
                                    // It's all good
                                }
							    sync(target);
                            } else {
                                sync(target);
                            }
                        } while (isMessageRequest());
                    }
                }
            } catch (EasAuthenticationException e) {
                userLog("Caught authentication error");
                mExitStatus = 2;
            } catch (IOException e) {
                // getMessage may be null, so the log falls back to fixed text.
                String message = e.getMessage();
				Email.e(mContext, TAG, "Caught IOException: " + (message == null ? "No message" : message));
				if (null != e) {
                    int exceptionId = EasCommonException.handleException(mContext, mAccount.mDisplayName, e);
                    // Critical IO errors end with 10 and others with 1; both map to the same
                    // callback status in the finally block.
                    if (EasCommonException.isCriticalIOException(exceptionId)) {
                        mExitStatus = 10;
                    } else {
                        mExitStatus = 1;
                    }
                }
				e.printStackTrace();
			} catch (Exception e) {
                e.printStackTrace();
				Email.errorLog(mContext, TAG, "Uncaught exception in EasSyncService", e);
			} finally {
				ExchangeService.done(this);
				int status;
                if (!mStop) {
					Email.i(mContext, TAG, "Sync finished");
                    // Map the exit status to the status reported to the callback
                    switch (mExitStatus) {
					// Only 0 and 9 record syncTime and the syncStatus string, e.g. reason 2 with 5
					// changes and status 36864 stores "S2:36864:5".
					case 0:
					case 9:
                        status = 36864;
                        ContentValues cv = new ContentValues();
                        cv.put("syncTime", System.currentTimeMillis());
                        String s = "S" + mSyncReason + ':' + status + ':' + mChangeCount;
                        cv.put("syncStatus", s);
                        mContentResolver.update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, mMailboxId), cv, null, null);
                        break;
					case 1:
					case 10:
                        status = 36896;
                        break;
					case 2:
                        status = 36886;
                        break;
                    case 4:
                        status = 36887;
                        break;
                    case 5:
                        status = 36889;
                        break;
                    case 11:
                        status = 36864;
                        break;
					// Any exit status without a case, such as 3, reports this generic code.
					default:
                        status = 36885;
						Email.d(mContext, TAG, "Sync ended due to an exception.");
						break;
					}
				} else {
					Email.i(mContext, TAG, "Stopped sync finished.");
                    status = 36864;

					if (Mailbox.restoreMailboxWithId(mContext, mMailbox.mId) == null) {
                        // mailbox deleted
						ExchangeService.resetWakeLockIfNeed(mMailbox.mId);
					}
				}
				try {
                    // Connection errors are reported only for sync reason 7
                    if (mSyncReason != 7
                            && status == 36896) {
                        status = 36864;
                    }
                    ExchangeService.callback().syncMailboxStatus(mMailboxId, status,
                            0);
                } catch (RemoteException e) {
                    // Status updates are best effort
                }
				ExchangeService.kick("sync finished");
			}
		} catch (ProviderUnavailableException e) {

			Log.e(TAG, "EmailProvider unavailable; sync ended prematurely");
		}
	}

	/*
	 * Whether a pending user request should make the sync loop run again
	 */
	private boolean isMessageRequest() {
        try {
            if ((mRequestQueue == null) || mStop || !(mExitStatus == 0)) {
                return false;
            }
            synchronized (mRequestQueue) {
                return !mRequestQueue.isEmpty() || (mRequestTime != 0);
            }
        } finally {
            mRequestTime = 0;
        }
    }

	/**
	 * Notes need protocol 14.0 or later; mProtocolVersionDouble is unboxed here, so a null value
	 * throws NullPointerException.
	 */
	private boolean isSupportNotes() {
		return mProtocolVersionDouble >= EASVersion.EAS_14_0.doubleValue() ? true : false;
	}

		/**
		 * Queues a move request for each updated message whose original mailbox is destFolderId
		 * and whose current mailbox differs. Returns -1 without a network and 3 otherwise,
		 * including when the query yields no cursor.
		 */
		private int doMoveMessageTo(Context context, long destFolderId)
            throws IOException {
        int retCount = 3;
        if (!Utils.isNetworkConnected(context)) {
            retCount = -1;
            return retCount;
        }

        ContentResolver cr = context.getContentResolver();

        /**
         * Updated rows of messages whose original mailbox is the given one
         */
        Cursor c = cr.query(EmailContent.Message.UPDATED_CONTENT_URI,
                EmailContent.Message.LIST_PROJECTION, "mailboxKey=" + destFolderId,
                null, null);
        if (c == null)
            return retCount;
		try {
			ArrayList<MessageMoveRequest> reqs = new ArrayList<MessageMoveRequest>();
			while (c.moveToNext()) {
                long id = c.getLong(0);
                Cursor currentCursor =
                        cr.query(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, id),
                                new String[]{"mailboxKey"}, null, null, null);
                if (currentCursor == null)
                    continue;
				try {
					// The message row no longer exists, so there is nothing to move.
					if (!currentCursor.moveToFirst()) {
                        continue;
                    }
                    long mailbox = currentCursor.getLong(0);
                    // Only messages whose current mailbox differs need a move request
                    if (mailbox != c.getLong(9)) {
                        reqs.add(new MessageMoveRequest(id, mailbox));
                    }
                } finally {
                    currentCursor.close();
                }
            }
			// Split huge request to smaller ones
			ArrayList<MessageMoveRequest> moveReqs = new ArrayList<MessageMoveRequest>();
			// Requests are sent in batches of 10 with the remainder last; 23 requests go out as
			// 10, 10 and 3.
			int count = 0;
			for (MessageMoveRequest o : reqs) {
				count++;
				moveReqs.add(o);
				if (count == 10) {
					messageMoveRequest(moveReqs.toArray(new MessageMoveRequest[0]));
					count = 0;
					moveReqs.clear();
				}
			}
			if (!moveReqs.isEmpty())
				messageMoveRequest(moveReqs.toArray(new MessageMoveRequest[0]));
		} finally {
            c.close();
        }

        return retCount;
    }

	/**
	 * Fetches the out-of-office settings of an account.
	 */
	protected Bundle getOOF(Context context, long account_id,
			int bodyTypePreference) throws RemoteException {
		Bundle ret_bundle = new Bundle();

        // input parameter check
        switch (bodyTypePreference) {
		case 0:
		case 1:
			break;
		default:
			// invalid argument
			ret_bundle.putInt("oof_status", 3);
			Email.d(mContext, TAG, "unknown body type: " + bodyTypePreference);
		}

		Account acct = Account.restoreAccountWithId(context, account_id);
        if ((acct != null) && (acct.mProtocolVersion != null)) {
            if (!Utils.isEnoughInternalMemory()) {
                Email.log(TAG, "The internal memory is not enough because sync can't.");
                ret_bundle.putInt("oof_status", -101);
            } else {
                double protocolVersionDouble = Double.valueOf(acct.mProtocolVersion).doubleValue();
                if (protocolVersionDouble < EASVersion.EAS_12_0.doubleValue()) {
				    ret_bundle.putInt("oof_status", 4);
                } else {
				    Email.d(context, TAG, "get OOF message");
				    try {
                        EasSyncService service = setupServiceForAccount(context, acct);
					    if (service == null) {
                            ret_bundle.putInt("oof_status", 5);
					    } else {
						    if (!Utils.isNetworkConnected(context)) {
							    ret_bundle.putInt("oof_status", 2);
						    } else {
                                JobGetOof getOoFJob = new JobGetOof(context, service, bodyTypePreference);
                                int requestStatus = getOoFJob.run(acct, service.getAuth(true));

                                if (requestStatus == SettingsElement.StatusElement.SUCCESS.enumValue()) {
                                    ExchangeContent.OofSettings out_data = new ExchangeContent.OofSettings();
                                    out_data.mOofState = getOoFJob.mOofState;
                                    out_data.mStartTime = getOoFJob.mOofStartTime;
                                    out_data.mEndTime = getOoFJob.mOofEndTime;
                                    out_data.mInternalEnabled = getOoFJob.mAppliesToInternalEnabled ? 1 : 0;
                                    out_data.mInternalReplyMessage = getOoFJob.mInternalReplyMessage;
                                    // Only the HTML body type maps to 1; any other value maps to
                                    // 0.
                                    out_data.mInternalBodyType = (getOoFJob.mInternalReplyBodyType.equals(BodyTypeElement.HTML.value())) ? 1 : 0;
                                    out_data.mExternalEnabled = getOoFJob.mAppliesToExternalKnownEnabled ? 1 : 0;
                                    out_data.mExternalReplyMessage = getOoFJob.mExternalKnownReplyMessage;
                                    out_data.mExternalBodyType = (getOoFJob.mExternalKnownReplyBodyType.equals(BodyTypeElement.HTML.value())) ? 1 : 0;
                                    out_data.mExternalUnknownEnabled = getOoFJob.mAppliesToExternalUnknownEnabled ? 1 : 0;
                                    out_data.mExternalUnknownReplyMessage = getOoFJob.mExternalUnknownReplyMessage;
                                    out_data.mExternalUnknownBodyType = (getOoFJob.mExternalUnknownReplyBodyType.equals(BodyTypeElement.HTML.value())) ? 1 : 0;

                                    ret_bundle.putInt("oof_status", 1);
                                    ret_bundle.putParcelable("oof_data", out_data);
							    } else {
								    ret_bundle.putInt("oof_status", 2);
							    }
						    }
					    }

				    } catch (IOException e) {
					    ret_bundle.putInt("oof_status", 2);
					    Email.e(context, TAG, "IOException in Settings");
				    } catch (EasCommonException e) {
					    int error_code = e.getStatusCode();
					    ret_bundle.putInt("oof_status", 2);
					    Email.e(context, TAG, "EasCommonException in Settings : "
							    + error_code);
				    } catch (Exception e) {
					    e.printStackTrace();
					    ret_bundle.putInt("oof_status", 2);
					    Email.errorLog(context, TAG, "Exception in Settings : ", e);
				    }
			    }
            }
		} else {
            ret_bundle.putInt("oof_status", 5);
        }
		return ret_bundle;
	}

	/**
	 * Sets the out-of-office settings of an account.
	 */
	protected int setOOF(Context context, long account_id, ExchangeContent.OofSettings oof_data)
            throws RemoteException {

        int request_status = 2;

        if (oof_data == null) {
			request_status = 3;
			Email.d(mContext, TAG, "input param(oof) is null");
        } else {
            // check account

			Account acct = Account.restoreAccountWithId(context, account_id);

            if ((acct != null) && (acct.mProtocolVersion != null)) {
                double protocolVersionDouble = Double.valueOf(acct.mProtocolVersion).doubleValue();
                if (protocolVersionDouble < EASVersion.EAS_12_0.doubleValue()) {
					request_status = 4;
                } else {
					Email.d(context, TAG, "set OOF message");
					try {
                        EasSyncService service = setupServiceForAccount(context, acct);
						if (!Utils.isNetworkConnected(context)) {

							request_status = 2;
						} else {
                            JobSetOof setOofJob = new JobSetOof(context, service
									, oof_data.mOofState
									, oof_data.mStartTime
									, oof_data.mEndTime
									, oof_data.mInternalEnabled
									, oof_data.mInternalReplyMessage
									, oof_data.mInternalBodyType
									, oof_data.mExternalEnabled
									, oof_data.mExternalReplyMessage
									, oof_data.mExternalBodyType
									, oof_data.mExternalUnknownEnabled
									, oof_data.mExternalUnknownReplyMessage
									, oof_data.mExternalUnknownBodyType);

                            int requestStatus = setOofJob.run(acct, service.getAuth(true));

                            if (requestStatus == SettingsElement.StatusElement.SUCCESS.enumValue())
                                request_status = 1;
							else
								request_status = 2;
						}

					} catch (IOException e) {
						request_status = 2;
						Email.e(context, TAG, "IOException in Settings");
					} catch (EasCommonException e) {
						int error_code = e.getStatusCode();
						request_status = 2;
						Email.e(context, TAG, "EasCommonException in Settings :"
								+ error_code);
					} catch (Exception e) {
						request_status = 2;
						Email.errorLog(context, TAG, "Exception in Settings :",
								e);
					}
				}

            }else
				request_status = 5;

        }

        return request_status;

    }

	/**
	 * "rr_status" is 1 on success with "rr_data" set, -101 on low internal memory, and 5 for every
	 * other outcome.
	 */
	protected Bundle doResolveRecipientJob(Context context, long account_id,
			ArrayList<String> mailAddresses) throws RemoteException {
		Bundle ret_bundle = new Bundle();

		// input
		if (mailAddresses == null || mailAddresses.size() == 0) {
            ret_bundle.putInt("rr_status", 5);
			Email.d(context, TAG, "mailAddressses is NULL or Zero count");
		}

		Account acct = Account.restoreAccountWithId(context, account_id);
        if ((acct != null) && (acct.mProtocolVersion != null)) {
            if (!Utils.isEnoughInternalMemory()) {
                Email.log(TAG, "The internal memory is not enough because sync can't.");
                ret_bundle.putInt("rr_status", -101);
            } else {
			    try {
                    EasSyncService service = setupServiceForAccount(context, acct);
                    if (service == null) {
                        ret_bundle.putInt("rr_status", 5);
				    } else {
					    if (!Utils.isNetworkConnected(context)) {
						    ret_bundle
								    .putInt("rr_status", 5);
					    } else {
                            JobResolveRecipient resolveRecipient = new JobResolveRecipient(context, service, mailAddresses);
                            int requestStatus = resolveRecipient
                                    .run(acct, service.getAuth(true));

                            if (requestStatus == com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.StatusElement.SUCCESS.enumValue()) {
                                ret_bundle.putInt("rr_status", 1);
                                // The output keeps the job's nesting: one entry per resolved
                                // address, each with its recipients, each recipient with its
                                // certificates.
                                ArrayList<ExchangeContent.ResolveRecipients> out_data = new ArrayList<ExchangeContent.ResolveRecipients>();
                                for (JobResolveRecipient.ResolveRecipientsData rrData : resolveRecipient.getAddressCheckResult()) {
                                    ArrayList<ExchangeContent.Recipient> recipientList = new ArrayList<ExchangeContent.Recipient>();
                                    for (JobResolveRecipient.RecipientData rData : rrData.recipients) {
                                        ArrayList<ExchangeContent.Certificate> certificateList = new ArrayList<ExchangeContent.Certificate>();
									    for (JobResolveRecipient.CertificateData cData : rData.certificates) {
                                            ExchangeContent.Certificate certificate = new ExchangeContent.Certificate(
                                                    cData.certificateCount,
												    cData.recipientCount,
												    cData.status,
												    cData.certificate,
												    cData.miniCertificate);
                                            certificateList.add(certificate);
									    }
                                        ExchangeContent.Recipient recipient = new ExchangeContent.Recipient(
                                                rData.type, rData.displayName,
											    rData.emailAddress, certificateList);
                                        recipientList.add(recipient);
                                    }
                                    ExchangeContent.ResolveRecipients resolveRecipients = new ExchangeContent.ResolveRecipients(
                                            rrData.status, rrData.to,
                                            rrData.recipientCount, recipientList);
								    out_data.add(resolveRecipients);
							    }
							    ret_bundle.putParcelableArrayList("rr_data", out_data);
						    } else {
							    ret_bundle
									    .putInt("rr_status", 5);
						    }
					    }
				    }
			    } catch (IOException e) {
                    ret_bundle.putInt("rr_status", 5);
				    Email.d(context, TAG, "IOException in ResolveRecipient");

			    } catch (EasCommonException e) {
                    int error_code = e.getStatusCode();
				    ret_bundle.putInt("rr_status", 5);
				    Email.d(context, TAG, "EasCommonException in ResolveRecipient :"
						    + error_code);

			    } catch (Exception e) {
				    e.printStackTrace();
				    ret_bundle.putInt("rr_status", 5);
				    Email.errorLog(context, TAG, "Exception in ResolveRecipient", e);

			    }
            }
		} else {
            ret_bundle.putInt("rr_status", 5);
        }
		return ret_bundle;
	}

	/**
	 * "vc_status" is 1 on success with "vc_data" set, -1 on no network, 0 when no service is set
	 * up, 2 on any exception, -101 on low internal memory and -102 when the account or its
	 * protocol version is missing.
	 */
	protected Bundle doValidateCertJob(Context context, long account_id,
			String[] certificate_chain, String[] certificate)
            throws RemoteException {
        Bundle ret_bundle = new Bundle();
		Account acct;
		// input
		if (certificate == null) {
			ret_bundle.putInt("vc_status", 0);
			Email.d(context, TAG, "certificate is NULL");
		}

		acct = Account.restoreAccountWithId(context, account_id);
        if ((acct != null) && (acct.mProtocolVersion != null)) {
            if (!Utils.isEnoughInternalMemory()) {
			    Email.log(TAG,
					    "The internal memory is not enough because sync can't.");
			    ret_bundle
					    .putInt("vc_status", -101);
		    } else {
			    try {
                    EasSyncService service = setupServiceForAccount(context, acct);
				    if (service == null) {
					    ret_bundle
							    .putInt("vc_status", 0);
				    } else {
					    if (!Utils.isNetworkConnected(context)) {
						    ret_bundle
								    .putInt("vc_status", -1);
					    } else {
						    JobValidateCert validateJob = new JobValidateCert(context, service, certificate_chain, certificate, 0);
                            int requestStatus = validateJob.run(acct, service.getAuth(true));

                            if (requestStatus == com.rentebex.eas.engine.protocol.namespace.ValidateCert.StatusElement.SUCCESS.enumValue()) {
							    ret_bundle
									    .putInt("vc_status", 1);
                                ret_bundle.putIntegerArrayList("vc_data", validateJob.mCerts);
						    } else {
                                // Unlike the other jobs, a non-success server status is passed
                                // through unchanged rather than replaced by a fixed failure code.
                                ret_bundle.putInt("vc_status", requestStatus);
						    }
					    }
				    }
			    } catch (IOException e) {
				    ret_bundle
						    .putInt("vc_status", 2);
				    Email.d(context, TAG, "IOException in ValidateCert");
			    } catch (EasCommonException e) {
				    if (e.isNetworkError()) {
					    ret_bundle
							    .putInt("vc_status", 2);
				    }
				    ret_bundle
						    .putInt("vc_status", 2);
				    Email.d(context, TAG, "EasCommonException in ValidateCert :"
						    + e.getStatusCode());
			    } catch (Exception e) {
				    e.printStackTrace();
				    ret_bundle
						    .putInt("vc_status", 2);
				    Email.errorLog(context, TAG, "Exception in ValidateCert", e);
			    }
            }
		} else {
			ret_bundle
					.putInt("vc_status", -102);
		}
		return ret_bundle;
	}
}
