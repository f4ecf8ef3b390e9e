package com.rentebex.eas.engine;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.text.TextUtils;
import com.android.emailcommon.eas.ExchangeEmailSearchContent;
import com.android.emailcommon.eas.ExchangeMeetingMessage;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.utility.Utility;
import com.rentebex.eas.Email;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.job.JobAutodiscover;
import com.rentebex.eas.engine.job.JobFetchAttachment;
import com.rentebex.eas.engine.job.JobGalSearch;
import com.rentebex.eas.engine.job.JobGetFreeBusy;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.client.DisallowedMaxRequestException;
import com.rentebex.eas.engine.protocol.client.DisallowedRequestException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.provider.FreeBusyResult;
import com.rentebex.eas.engine.provider.GalResult;
import com.rentebex.eas.engine.utility.CalendarUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Holds one account's connection settings, which getAuth turns into request properties for GAL
 * search, free/busy, attachment and meeting jobs.
 */
public class EasSyncService extends AbstractSyncService implements EASCommandBase.CommandNotifier {
    String mDeviceType;
    protected String mDeviceId;

    public String mUserName;
    public String mPassword;
    public String mHostAddress;
    private boolean mSsl;
    private boolean mTrustSsl;
    private String mClientCertAlias;
    public Double mProtocolVersionDouble;
    public String mProtocolVersion;

    public ContentResolver mContentResolver;


    public Bundle tryAutodiscover(String userName, String password, Context ctx) throws RemoteException {
        JobAutodiscover jobAutodiscover = new JobAutodiscover(ctx, userName, password, false);
        Bundle result = jobAutodiscover.run();
        // On error code 11, autodiscover is retried exactly once with the last flag set to true.
        // The second result is returned as is.
        if (result.getInt("autodiscover_error_code") == 11) {
            // Retry once with the alternate setting
            jobAutodiscover = new JobAutodiscover(ctx, userName, password, true);
            result = jobAutodiscover.run();
        }
        return result;
    }


    public static GalResult searchGal(Context context, long accountId, String filter,
            int rangeStart, int rangeEnd) {
        // A missing network returns null, just like a flagged account or a failed service setup. A
        // missing account or protocol version returns a GalResult with an error instead.
        if (!Utils.isNetworkConnected(context)) {
            return null;
        }
        return searchGalLocked(context, accountId, filter, rangeStart, rangeEnd);
    }

    private static GalResult searchGalLocked(Context context, long accountId, String filter,
            int rangeStart, int rangeEnd) {
        Account acct = ExchangeService.getAccountById(accountId);
        if (acct == null) {
            acct = Account.restoreAccountWithId(context, accountId);
        }
        if (acct == null) {
            return new GalResult(3, -102);
        }
        // Accounts with flag 0x20 set are not searched
        if ((acct.mFlags & 0x20) != 0) {
            return null;
        }
        EasSyncService svc = setupServiceForAccount(context, acct);
        if (svc == null) {
            return null;
        }
        try {
            String protocolVersion = acct.mProtocolVersion;
            if (protocolVersion == null) {
                return new GalResult(3, -112);
            }
            // The picture limit is the width of the requested range, with a minimum of 1. For
            // example, a range of 0 to 20 gives 20, and equal bounds give 1.
            int maxPicture = rangeEnd - rangeStart;
            if (maxPicture <= 0) {
                maxPicture = 1;
            }
            GalResult r = new GalResult();
            JobGalSearch job =
                    new JobGalSearch(context, svc, filter, r, rangeStart, rangeEnd,
                            Double.valueOf(protocolVersion), true, 10240,
                            maxPicture);
            r.errorCode = job.run(acct, svc.getAuth(true));
            // Any job result other than 1 is reported as error type 2 together with that code.
            if (r.errorCode != 1) {
                r.errorType = 2;
            }
            return r;
        } catch (IOException e) {
            Email.i(context, acct.mEmailAddress,
                    "GAL lookup exception " + e.getMessage());
            return new GalResult(3, -999);
        } catch (EasCommonException e) {
            // A client error maps to type 3, a network error to 1, and anything else to 2. The
            // exception's status code is kept.
            int errorType = e.isClientError() ? 3 :
                e.isNetworkError() ? 1 : 2;
            return new GalResult(errorType, e.getStatusCode());
        }

    }


    public static FreeBusyResult getFreeBusy(Context context, long accountId, String[] emailAddresses,
                             String start,
                             String end) {

        Account acct = ExchangeService.getAccountById(accountId);
        if (acct == null) {
            acct = Account.restoreAccountWithId(context, accountId);
        }
        if (acct == null) {
            return new FreeBusyResult(3, -102);
        }
        // Accounts with flag 0x20 set are not searched
        if ((acct.mFlags & 0x20) != 0) {
            return null;
        }
        EasSyncService svc = setupServiceForAccount(context, acct);
        if (svc == null) {
            return null;
        }
        try {
            String protocolVersion = acct.mProtocolVersion;
            if (protocolVersion == null) {
                return new FreeBusyResult(3, -112);
            } else if ((Double.valueOf(protocolVersion) < EASVersion.EAS_14_0.doubleValue())) {
                return new FreeBusyResult(5, -115);
            }
            FreeBusyResult r = new FreeBusyResult();
            JobGetFreeBusy job =
                    new JobGetFreeBusy(context, svc, emailAddresses, start, end, r);
            r.errorCode = job.run(acct, svc.getAuth(true));
            if (r.errorCode != 1) {
                r.errorType = 2;
            }
            return r;
        } catch (IOException e) {
            Email.i(context, acct.mEmailAddress,
                    "FreeBusy lookup exception " + e.getMessage());
            return new FreeBusyResult(3, -999);
        } catch (EasCommonException e) {
            int errorType = e.isClientError() ? 3 :
                e.isNetworkError() ? 1 : 2;
            return new FreeBusyResult(errorType, e.getStatusCode());
        }

    }

    // Builds the connection properties; the policy key is added when requested
    protected Properties getAuth(boolean auth) throws IOException {
        Properties props = new Properties();
        // Null settings become empty strings, since Properties cannot hold null values.
        props.setProperty("User", mUserName != null? mUserName: "");
        props.setProperty("Password",  mPassword != null? mPassword: "");
        props.setProperty("Host", mHostAddress != null? mHostAddress: "");
        props.setProperty("DeviceId", mDeviceId != null? mDeviceId: "");
        props.setProperty("DeviceType", mDeviceType != null? mDeviceType: "");
        props.setProperty("ClientCertAlias", mClientCertAlias != null? mClientCertAlias: "");
        String protocolVersion = mProtocolVersion;
        // The account's protocol version wins over mProtocolVersion when it is non-empty. When the
        // account has none, mProtocolVersion must not be null, because Properties rejects null
        // values with a NullPointerException.
        if (mAccount != null && !TextUtils.isEmpty(mAccount.mProtocolVersion)) {
            protocolVersion = mAccount.mProtocolVersion;
        }
        props.setProperty("MS-ASProtocolVersion", protocolVersion);
        props.setProperty("UseSSL", mSsl ? "T" : "F");
        props.setProperty("UseTrustSSL", mTrustSsl ? "T" : "F");
        if (auth) {
            // The policy key falls back to "0" when there is no account or its security sync key
            // is empty.
            String policyKey = "0";
            if (mAccount != null) {
                String key = mAccount.mSecuritySyncKey;
                if(!TextUtils.isEmpty(key))
                    policyKey = key;
            }
            props.setProperty("X-MS-PolicyKey", policyKey);
        }
        return props;
    }


    private void doOnlineSearchStatusCallback(long accountId, long mailbox, int status, ExchangeEmailSearchContent result) {
        try {
            // RemoteException is dropped in these callbacks, so an unreachable listener never
            // aborts the work that reports to it.
            ExchangeService.callback().mxSearchMessagesStatus(accountId, mailbox, status, result);
        }catch (RemoteException e) {
        }
    }

    private void doSMIMEStatusCallback(long messageId, int status, boolean endLoad) {
        try {
            // endLoad is sent as 100, otherwise 0.
            ExchangeService.callback().mxLoadSMIMEStatus(messageId, status, endLoad? 100:0);
        }catch (RemoteException e) {
        }
    }

    private void doFetchStatusCallback(long messageId, int status, boolean endLoad) {
        try {
            ExchangeService.callback().mxLoadMessageStatus(messageId, status, endLoad? 100:0);
        }catch (RemoteException e) {
        }
    }

    private void doStatusCallback(long messageId, long attachmentId, int status) {
        try {
            ExchangeService.callback().loadAttachmentStatus(messageId, attachmentId, status, 0);
        }catch (RemoteException e) {
        }
    }
    private void doProgressCallback(long messageId, long attachmentId, int progress) {
        try {
            // Progress goes out under status 36865 with the percentage; plain status callbacks
            // always pass 0.
            ExchangeService.callback().loadAttachmentStatus(messageId, attachmentId, 36865, progress);
        } catch (RemoteException e) {
        }
    }

    public File createUniqueFileInternal(String dir, String filename) {
        File directory;
        if (dir == null) {
            // A null dir means the app's private files directory.
            directory = mContext.getFilesDir();
        } else {
            directory = new File(dir);
        }
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = new File(directory, filename);
        if (file.exists()) {
            // Get the extension of the file, if any.
            int index = filename.lastIndexOf('.');
            String name = filename;
            String extension = "";
            if (index != -1) {
                name = filename.substring(0, index);
                extension = filename.substring(index);
            }
            // Numbering starts at 2 and splits at the last dot. For example, "a.pdf" becomes
            // "a-2.pdf", "x.tar.gz" becomes "x.tar-2.gz", and "readme" becomes "readme-2".
            for (int i = 2; i < Integer.MAX_VALUE; i++) {
                file = new File(directory, name + '-' + i + extension);
                if (!file.exists()) {
                    return file;
                }
            }
            return null;
        }
        return file;
    }

    /**
     * Checks whether the HTML body of a message references the given content id
     *
     * @param resolver
     * @param messageRid
     * @param contentId
     * @param contentUri
     * @return true if the body contains a "cid:" reference to the content id
     */

    private boolean replaceContentIdInBody(ContentResolver resolver, long messageRid,
                                           String contentId, String contentUri) {
        boolean replaced = false;
        // Pattern.quote makes regex characters in the content id match literally. Only the exact
        // double-quoted form src="cid:<id>" counts.
        String oldTag = "src=\"cid:" + Pattern.quote(contentId) + "\"";
        String _html = EmailContent.Body.restoreBodyHtmlWithMessageId(mContext, messageRid);
        if (_html != null) {
            Pattern p = Pattern.compile(oldTag);
            if (p.matcher(_html).find()) {
                replaced = true;
            }
        }
        return replaced;
    }


    protected void loadInlineAttachment(long messageRid, Policy policy) {

        EmailContent.Attachment[] atts = EmailContent.Attachment.restoreAttachmentsWithMessageId(mContext, messageRid);
        if (atts != null) {
            for (EmailContent.Attachment att: atts) {
                // Only attachments with a content id but no content URI yet are loaded. An
                // IOException on one is dropped so the rest still load.
                if ( !TextUtils.isEmpty(att.mContentId) && TextUtils.isEmpty(att.mContentUri)) {
                    PartRequest req = new PartRequest(att, null, null);
                    try {
                        loadAttachment(req, policy, true);
                    } catch (IOException e) {
                    }
                }
            }
        }

    }

    /**
     * Download a single attachment.
     * @param req The attachment request
     * @throws IOException
     */
    protected int loadAttachment(final PartRequest req, Policy policy, final boolean isInline)
            throws IOException {
        // mProtocolVersionDouble must be set before this call; unboxing a null Double throws.
        double protocolVersion = mProtocolVersionDouble;
        final EmailContent.Attachment att = req.mAttachment;
        final EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(mContext, att.mMessageKey);
        if (msg == null) {
            // When the owning message no longer exists, nothing is downloaded. The callback gets
            // 36881 and the caller gets 1.
            doStatusCallback(att.mMessageKey, att.mId, 36881);
            return 1;
        }

        JobFetchAttachment job =
            new JobFetchAttachment(mContext, this, protocolVersion, policy,
                    new JobFetchAttachment.IAttachmentResponse( ) {
                long contentLen = 0;
                @Override
                public boolean begin(long length) {
                    contentLen = length;
                    if (contentLen <= 0) {
                        contentLen = att.mSize;
                    }
                    return true;
                }

                // Copies the attachment stream and reports the download progress
                @Override
                public void work(long totalLen, InputStream in, OutputStream out) throws IOException {

                    int n = 0;
                    byte[] buffer = new byte[16*1024];
                    long totalRead = 0;

                    long loadedLen = 0;
                    while ((n = in.read(buffer, 0, buffer.length)) >= 0) {
                        totalRead += n;
                        out.write(buffer, 0, n);

                        if (totalLen > 0) {
                            // The chunk that crossed totalLen has already been written; reading
                            // stops there, so later data is never copied.
                            if (totalRead > totalLen) {
                                Email.d(mContext, TAG, "totalRead is greater than attachment length?");
                                break;
                            }
                            // Progress is a whole percentage computed in long arithmetic. For
                            // example, 8192 bytes read of 32768 gives 25.
                            loadedLen = totalRead * 100 / totalLen;
                        } else {
                            // Without a length from the caller, progress uses contentLen. begin()
                            // already replaced a non-positive length with att.mSize there. If that
                            // is not positive either, loadedLen stays 0 and no per-chunk progress
                            // is sent.
                            if (contentLen > 0) {
                                loadedLen = totalRead * 100 / contentLen;
                            }
                        }

                        // Inline loads never report progress, and a 0% value is not repeated per
                        // chunk.
                        if (!isInline && loadedLen != 0)
                            doProgressCallback(msg.mId, att.mId, (int) loadedLen);
                    } //while
                    // n is negative only when the loop ended at end of stream, not through the
                    // break.
                    if( n<0) {
                        Email.d(mContext, TAG, "Attachment load reached EOF, totalRead: "+totalRead);
                    }
                    if (!isInline) {
                        doProgressCallback(msg.mId, att.mId, 100);
                    }
                }

                @Override
                public void end(String filename) {
                    if (att.isSaved()) {
                        ContentValues cv = new ContentValues();
                        cv.put("contentUri", filename);
                        att.update(mContext, cv);
                        att.mContentUri = filename;
                    }
                }

                @Override
                public PartRequest getRequest() {
                    return req;
                }

                @Override
                public EmailContent.Attachment getAttachment() {
                    return req.mAttachment;
                }

                @Override
                public boolean isInline() {
                    return isInline;
                }

                @Override
                public long getAccountId() {
                    return mAccount.mId;
                }
            }
        );
        int statusCode = 1;
        try {
            if (!isInline) {
                doProgressCallback(msg.mId, att.mId, 0);
            }
            Email.accountLog(mContext, mAccount,  "Attachment Download has started");
            // Both policy checks run before job.run, so a disallowed download sends no request.
            // Both map to 413 below, which then sets flag 512.
            if (policy.mDontAllowAttachments) {
                throw new DisallowedRequestException("Disallowed by policy...");
            }
            // A maximum size of 0 or less means no size limit is applied.
            if ( policy.mMaxAttachmentSize > 0
                    && policy.mMaxAttachmentSize < req.mAttachment.mSize) {
                throw new DisallowedMaxRequestException("Disallowed Max Attachment by policy...");
            }
            statusCode = job.run(mAccount, getAuth(true));
        } catch (EasCommonException e) {
            statusCode = e.getStatusCode();
        } catch (DisallowedRequestException e) {
            statusCode = 413;
        } catch (DisallowedMaxRequestException e) {
            statusCode = 413;
        } finally {
            // Only non-inline loads report a final status: 36864 after status 1, otherwise the
            // status code itself.
            if (!isInline) {
                if (statusCode != 1) {
                    doStatusCallback(msg.mId, att.mId, statusCode);

                } else {
                    doStatusCallback(msg.mId, att.mId, 36864);
                }
            }
            Email.accountLog(mContext, mAccount,  "Attachment Download has finished, statusCode :"+statusCode);
        }

        if (statusCode == 1 && mContentResolver != null) {
            // Drop the content id of an inline attachment that the body doesn't reference
            long messageRid = att.mMessageKey;

            String contentId = att.mContentId;
            String contentUri = att.mContentUri;

            // For an inline attachment whose body has no matching "cid:" reference, the content id
            // is cleared. This is done only for a stored row, with mId > 0.
            if (contentId != null && contentUri != null) {
                if (isInline) {
                    boolean replaced = replaceContentIdInBody(mContentResolver, messageRid, contentId, contentUri);
                    if (!replaced) {
                        if (att.mId > 0) {
                            ContentValues cv = new ContentValues();
                            cv.putNull("contentId");
                            att.update(mContext, cv);
                        }
                    }
                }
            }
        } else {
            // Mark the attachment as too large or as failed
            ContentValues cv = new ContentValues();
            // Codes 122 and 413 set flag 512. Every other code, including -999, 400 and 404, sets
            // flag 8.
            switch (statusCode) {
                case 122:
                case 413:
                    cv.put("flags", 512);
                    break;
                case -999:
                case 400:
                case 404:
                default:
                    cv.put("flags", 8);
                    break;
            }
            if (cv.size() > 0) {
                att.update(mContext, cv);
            }
        }

        return statusCode;
    }

    // Builds the meeting response mail from the meeting info and queues it for sending
    private void sendMeetingResponseMail(EmailContent.Message msg, int response, int cmd,
                                         ExchangeMeetingMessage meetingMessage) {
        PackedString meetingInfo = new PackedString(msg.mMeetingInfo);
        boolean sendResponseNow = MeetingResponseRequest.isSendResponseNow(cmd);
        if (sendResponseNow) {
            // For an immediate response, the meeting message's recipients are reset before they
            // are read below.
            meetingMessage.setToInit();
        }
        Address[] addrs = Address.parse(meetingInfo.get("ORGMAIL"));
        // The organizer must parse to exactly one address; otherwise nothing is sent.
        if (addrs.length != 1) {
            return;
        }
        String organizerEmail = addrs[0].getAddress();
        String dtStart = meetingMessage.getStartTime();
        String dtEnd = meetingMessage.getEndTime();
        boolean proposeTime = meetingMessage.isProposeTime();
        String dtStamp = meetingInfo.get("DTSTAMP");

        String orgDtStart = meetingInfo.get("DTSTART");
        String orgDtEnd = meetingInfo.get("DTEND");
        // Proposed times are used only when proposeTime is set and both are non-empty; otherwise
        // the original times apply.
        if (!proposeTime || TextUtils.isEmpty(dtStart) || TextUtils.isEmpty(dtEnd)) {
            dtStart = orgDtStart;
            dtEnd = orgDtEnd;
        }
        String eventLocation = meetingMessage.getEventLocation();
        String title = meetingMessage.getTitle();
        String comment = meetingMessage.getComment();

        ContentValues entityValues = new ContentValues();
        Entity entity = new Entity(entityValues);
        entityValues.put("DTSTAMP", CalendarUtilities.convertEmailDateTimeToCalendarDateTime(dtStamp));
        entityValues.put("dtstart", Utility.parseEmailDateTimeToMillis(dtStart));
        entityValues.put("dtend", Utility.parseEmailDateTimeToMillis(dtEnd));

        // The original times are stored separately only for a time proposal.
        if (proposeTime) {
            entityValues.put("orgEventBegin", Utility.parseEmailDateTimeToMillis(orgDtStart));
            entityValues.put("orgEventEnd", Utility.parseEmailDateTimeToMillis(orgDtEnd));
        }

        entityValues.put("dtend", Utility.parseEmailDateTimeToMillis(dtEnd));
        // Only a null location or title falls back to the meeting info; an empty string is kept.
        if (eventLocation == null) {
            eventLocation = meetingInfo.get("LOC");
        }
        entityValues.put("eventLocation", eventLocation);
        if (title == null) {
            title = meetingInfo.get("TITLE");
        }
        entityValues.put("title", title);
        entityValues.put("organizer", organizerEmail);

        // Add this account as an attendee
        ContentValues attendeeValues = new ContentValues();
        attendeeValues.put("attendeeRelationship", 1);
        attendeeValues.put("attendeeEmail", mAccount.mEmailAddress);
        entity.addSubValue(CalendarContract.Attendees.CONTENT_URI, attendeeValues);

        // Add the organizer
        ContentValues organizerValues = new ContentValues();
        organizerValues.put("attendeeRelationship", 2);
        organizerValues.put("attendeeEmail", organizerEmail);
        entity.addSubValue(CalendarContract.Attendees.CONTENT_URI, organizerValues);

        String toAddresses = meetingMessage.getToAddresses();
        String ccAddresses = meetingMessage.getCcAddresses();
        String bccAddresses = meetingMessage.getBccAddresses();

        int flag;
        // Response 1 maps to flag 64, 3 to 128, and any other value to 256.
        switch (response) {
            case 1:
                flag = 64;
                break;
            case 3:
                flag = 128;
                break;
            default:
                flag = 256;
                break;
        }

        EmailContent.Message outgoingMsg =
                CalendarUtilities.createMessageForEntity(mContext, entity, flag,
                        meetingInfo.get("UID"), mAccount);

        // If no message can be built from the entity, nothing is queued.
        if (outgoingMsg != null) {
            if (!TextUtils.isEmpty(comment)) {
                outgoingMsg.mText += "\n" + comment;
            }
            // Non-empty To, Cc and Bcc from the meeting message replace the built message's
            // values; null or empty ones leave them unchanged.
            if (ccAddresses != null && ccAddresses.length() > 0) {
                outgoingMsg.mCc = ccAddresses;
            }
            if (bccAddresses != null && bccAddresses.length() > 0) {
                outgoingMsg.mBcc = bccAddresses;
            }
            if (toAddresses != null && toAddresses.length() > 0) {
                outgoingMsg.mTo = toAddresses;
            }
            outgoingMsg.mNewMeetingInfo = meetingMessage.pack();
            EasOutboxService.sendMessage(mContext, mAccount.mId, outgoingMsg);
        }
    }
}
