package com.rentebex.eas.engine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;
import com.rentebex.eas.Email;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.engine.job.Job;
import com.rentebex.eas.engine.job.JobFetchItemOperation;
import com.rentebex.eas.engine.job.JobFetchSync;
import com.rentebex.eas.engine.job.JobMeetingResponse;
import com.rentebex.eas.engine.job.JobMimeFetchSync;
import com.rentebex.eas.engine.job.JobMoveSync;
import com.rentebex.eas.engine.job.JobSyncProxy;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.job.adapter.FetchJobAdapter;
import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class EasSyncService extends AbstractSyncService implements
		EASCommandBase.CommandNotifier {

	public Double mProtocolVersionDouble;

	protected void fetchItem(FetchRequest req, Policy policy) throws IOException {
		Email.accountLog(mContext, mAccount, "fetch has started");

		// HTML body only if the policy and settings allow it; Exchange 2007+ fetches through ItemOperations.
		boolean bForMimeMessage = getAllowHtmlEmail(policy.mDontAllowHtml, req.getForceHtml());
		// This unboxes mProtocolVersionDouble, so it must be set before a fetch runs.
		boolean bForMimeAttachment = (mProtocolVersionDouble >= 12.0);

		boolean bAttachmentCompleted = false;
		// Starts at 2, so a missing message or mailbox, or a mailbox type of 64 or above, ends in
		// the failure branch below with status 2.
		int statusCode = 2;
		EmailContent.Message msg = null;

		try {

			doFetchStatusCallback(req.mMessageId, 36865, false);
			msg = EmailContent.Message.restoreMessageWithId(mContext, req.mMessageId);
			if (msg != null) {
				// Getting the Mailbox & target ServerId.
				Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, msg.mMailboxKey);
				if (mailbox != null) {

					if (mailbox.mType < 64) {

						Job downloadJob = null;

						JobSyncProxy.Configure adapterConfigure = new JobSyncProxy.Configure(this, policy, bForMimeMessage);
						// Set to 1 before any job runs, so a message with flagLoaded 4 or 5, which
						// runs no job, is treated as success.
						statusCode = 1;

						if (bForMimeAttachment){
							// Exchange 2007+: fetch through ItemOperations
							downloadJob = new JobFetchItemOperation(mContext, this, adapterConfigure, mailbox.mServerId, msg);
						} else {
							FetchJobAdapter adapter = new FetchJobAdapter(mailbox, this);
                        	// Create the Sync job(JobMimeFetchSync, JobFetchSync)
	                        if (bForMimeMessage) {
	    	                	downloadJob = new JobMimeFetchSync(mContext, this, adapter.getSyncKey(), mailbox.mServerId, msg);
	        	           	} else {
	        	           		// Nothing to fetch in this load state; treated as success
	        	                if (msg.mFlagLoaded != 5) {
	     		            	    downloadJob = new JobFetchSync(mContext, this, adapter, adapterConfigure, mailbox.mServerId, msg.mServerId);
	        	                }
	            	        }
						}

 		                // With flagLoaded 4 no download runs. On the ItemOperations MIME path,
 		                // inline attachments are loaded here and bAttachmentCompleted stops the
 		                // finally block from loading them again.
 		                if (msg.mFlagLoaded == 4) {
							if (bForMimeAttachment && bForMimeMessage) {
								bAttachmentCompleted = true;
								loadInlineAttachment(msg.mId, policy);
							}
						}else if (downloadJob != null) {
                        	try {
		                        statusCode = downloadJob.run(mAccount, getAuth(true));
								if (statusCode != 1){
									LogWriter.e(TAG, "Sync failed[Fetch]... " + statusCode);
								}
	                        } catch (EasCommonException sex) {
	                            LogWriter.e(TAG, "Sync failed[Fetch]... " + sex.getStatusCode());
	                            statusCode = sex.getStatusCode();
	                        }
                        }
					}
				}
			}
		} finally {
			// On success, inline attachments are loaded unless already done, the message is marked
			// flagLoaded 1, and its body type is recorded.
			if (statusCode == 1){
				if (!bAttachmentCompleted && bForMimeAttachment && bForMimeMessage) {
					loadInlineAttachment(msg.mId, policy);
				}
				ContentValues cv = new ContentValues();
				cv.put("flagLoaded", 1);
				setToBodyType(cv, bForMimeAttachment, bForMimeMessage);
				msg.update(mContext, cv);
				doFetchStatusCallback(req.mMessageId, 36864, true);
			} else if (statusCode == -106|| statusCode == -107) {
				ContentValues cv = new ContentValues();
				cv.put("flagsFetchError", 1);
				setToBodyType(cv, bForMimeAttachment, bForMimeMessage);
				msg.update(mContext, cv);
				if (statusCode == -107 && !bAttachmentCompleted && bForMimeAttachment && bForMimeMessage) {
					loadInlineAttachment(msg.mId, policy);
				}
				doFetchStatusCallback(req.mMessageId, statusCode, true);
			} else if (statusCode == -106) {
				ContentValues cv = new ContentValues();
				cv.put("flagsFetchError", 1);
				setToBodyType(cv, bForMimeAttachment, bForMimeMessage);
				msg.update(mContext, cv);
				doFetchStatusCallback(req.mMessageId, statusCode, true);
			} else {
				// Any other status, including the starting 2, is passed to the callback. Internal
				// requests also get flagLoaded 6.
				if (req.getInternalRequest() && msg != null){
					ContentValues cv = new ContentValues();
					cv.put("flagLoaded", 6);
					msg.update(mContext, cv);
				}
				doFetchStatusCallback(req.mMessageId, statusCode, true);
			}

			Email.accountLog(mContext, mAccount, "fetch has finished, statusCode :" + statusCode);
		}
	}

    /**
     * The body type is 0 without MIME, 2 for MIME through ItemOperations, and 1 for MIME through
     * sync.
     */
    private void setToBodyType(ContentValues cv, boolean bMimeAttachment, boolean bMime) {
        if (!bMime) {
            cv.put("bodyType", 0);
        } else if (bMimeAttachment) {
            cv.put("bodyType", 2);
        } else {
            cv.put("bodyType", 1);
        }
    }

	/**
	 * Requests are grouped by destination mailbox, so each mailbox gets one JobMoveSync. Messages
	 * without a server id are dropped. A failing move is logged and the other mailboxes still run.
	 */
	protected void messageMoveRequest(MessageMoveRequest[] reqs) throws IOException {
		HashMap<Long, ArrayList<EmailContent.Message>> moves = new HashMap<Long, ArrayList<EmailContent.Message>>();
		ArrayList<EmailContent.Message> moveReq;

		// split reqs for each mailbox
		for (MessageMoveRequest r : reqs) {
			moveReq = moves.get(r.mMailboxId);
			if (moveReq == null) {
				moveReq = new ArrayList<EmailContent.Message>();
			}

			EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(mContext, r.mMessageId);
			if (msg != null) {
				if (!TextUtils.isEmpty(msg.mServerId)) {
					moveReq.add(msg);
				}
			}
			moves.put(r.mMailboxId, moveReq);
		}

		Iterator<Map.Entry<Long, ArrayList<EmailContent.Message>>> it = moves.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, ArrayList<EmailContent.Message>> entry = it.next();

			Long mailboxId = entry.getKey();
			ArrayList<EmailContent.Message> items = entry.getValue();
			Mailbox dstMailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);

			if (dstMailbox != null && !items.isEmpty()) {
				Properties prop = getAuth(true);
				try {
					JobMoveSync job = new JobMoveSync(mContext, this, items.toArray(new EmailContent.Message[] {}), dstMailbox);
					job.run(mAccount, prop);
				} catch (Exception e) {
					//	skip
					e.printStackTrace();
				}
			}
		}
	}

	protected void sendMeetingResponse(MeetingResponseRequest req) throws IOException {
		int statusCode = -1;

		EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(mContext, req.mMessageId);
		if (msg != null) {
			Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, msg.mMailboxKey);
			if (mailbox != null) {
				JobMeetingResponse meetingResponseJob = null;
				if (mProtocolVersionDouble >= EASVersion.EAS_14_0.doubleValue() && mailbox.mType == 8) {
					// EAS 14.0+: respond by the message's server id alone
					meetingResponseJob = new JobMeetingResponse(mContext, this, null, msg.mServerId, req.mResponse);
				}

				if (meetingResponseJob == null) {
					meetingResponseJob = new JobMeetingResponse(mContext, this, req.mResponse, mailbox.mServerId, msg.mServerId);
				}

				try {

					ContentResolver cr = mContext.getContentResolver();
					// The draft is deleted before the response job runs, so it is gone even if the
					// job fails or throws.
					if (req.mDraftMessageId != -1L) {
						Uri draftMessageUri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, req.mDraftMessageId);
						cr.delete(draftMessageUri, null, null);
					}

					statusCode = meetingResponseJob.run(mAccount, getAuth(true));

					if (statusCode == 1 && !MeetingResponseRequest.isDontSendResponse(req.mCmd)) {
						//	Only if 'DontSendResponse' is not set, then send status mail.
						sendMeetingResponseMail(msg, req.mResponse, req.mCmd, req.mMeetingMessage);
					}

					// The meeting message is deleted only on status 1. Any other status keeps it.
					if (statusCode == 1) {
						//	Delete the message if it is success.
						Uri messageUri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, req.mMessageId);
						cr.delete(messageUri, null, null);
					}
				} catch (EasCommonException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The cursor must be positioned on a row. Contacts is checked first, and any unmatched type
	 * falls back to "Email".
	 */
	private String getTargetCollectionClassFromCursor(Cursor c) {
		// Column 5 holds the mailbox type
		int mailboxType = c.getInt(5);

		return (ExchangeService.isContactsMailboxType(mailboxType)) ? "Contacts" :
				(ExchangeService.isCalendarMailboxType(mailboxType)) ? "Calendar" :
						(ExchangeService.isNotesMailboxType(mailboxType)) ? "Notes" :
								(ExchangeService.isTasksMailboxType(mailboxType)) ? "Tasks" : "Email";
	}

	/**
	 * Exit status 2, set on a 401, maps to 36886 and 4 maps to 36887. Every other status,
	 * including 0, 1 and 10, maps to 36864.
	 */
	private int exitStatusToServiceStatus(int exitStatus) {
		switch (exitStatus) {
			case 2:
				return 36886;
			case 4:
				return 36887;
			default:
				return 36864;
		}
	}

	/**
	 * Handles queued requests until the queue is empty or mStop is set. Below protocol 12.0 it
	 * returns with exit status 0 and leaves the queue untouched.
	 */
	public void runSearchMailbox() throws IOException {

		mExitStatus = 0;

		try {
			if (mProtocolVersionDouble < 12.0) {
				Email.i(mContext, TAG, "This feature is only available over Exchange 2007.");
				return;
			}
			Policy policy = Policy.restorePolicyWithIdProxy(mContext, mAccount.mPolicyKey);

			while (!mStop) {
				Request req;

				synchronized (mRequestQueue) {
					if (mRequestQueue.isEmpty()) {
						return;
					}
					// Peek, not poll: the request stays queued while it is handled. If a handler
					// throws, it is not removed and the loop ends.
					req = mRequestQueue.peek();
				}
				if (req instanceof OnlineSearchEmailRequest) {
					OnlineSearchEmailRequest msReq = (OnlineSearchEmailRequest) req;
					doOnlineSearch(msReq);
				} else if (req instanceof PartRequest) {
					PartRequest pReq = (PartRequest) req;
					loadAttachment(pReq, policy, false);
				} else if (req instanceof FetchRequest) {
					fetchItem((FetchRequest) req, policy);
				} else if (req instanceof FetchSMIMERequest) {
					fetchSMIME((FetchSMIMERequest) req, policy);
				} else if (
						req instanceof MeetingResponseRequest && mProtocolVersionDouble >= EASVersion.EAS_14_0.doubleValue()) {
					sendMeetingResponse((MeetingResponseRequest) req);
				}
				synchronized (mRequestQueue) {
					mRequestQueue.remove(req);
				}
			}
		} catch (Exception e) {
			Email.errorLog(mContext, TAG, "search an mailbox due to an exception.", e);
			int statusCode = EasCommonException.handleException(mContext, "searchMail", e);
			// -7 and -8 both give exit status 4, 401 gives 2, critical I/O errors give 10, and
			// anything else gives 1.
			if (statusCode == -7) {
				mExitStatus = 4;
			} else if (statusCode == -8) {
				mExitStatus = 4;
			} else if (statusCode == 401) {
				mExitStatus = 2;
			} else if (EasCommonException.isCriticalIOException(statusCode)) {
				mExitStatus = 10;
			} else {
				// For some unexpected and unknown exceptions.
				mExitStatus = 1;
			}
		}
	}
    
}
