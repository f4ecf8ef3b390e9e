/*
 * Synchronizes one Exchange ActiveSync mail collection with the local email provider in both
 * directions. Outgoing, getChangeItemList, getDeleteItemList and addMoveToTrashItem turn rows of
 * the provider's updated and deleted tables into Change and Delete commands. They record the
 * handled row ids in mDeletedIdList, mUpdatedIdList and mUpdatedState; onCommandPrepare clears
 * these, and cleanup removes exactly the recorded rows. Incoming, parse hands the Sync response to
 * the inner EasEmailSyncParser, whose command callbacks collect new messages, local ids to delete
 * and ServerChange records, and whose commit writes them together with the new sync key. The
 * static helpers turn protocol elements into Message, Attachment and Flags values and rewrite
 * Google inline image links to cid URLs.
 */
package com.rentebex.eas.engine.job.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.emailcommon.utility.TextUtilities;
import com.android.emailcommon.utility.Utility;
import com.rentebex.eas.Email;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.eml.EmlEmail;
import com.rentebex.eas.engine.eml.EmlParser;
import com.rentebex.eas.engine.protocol.namespace.AirSync.AddElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ApplicationDataElement.EmailProperties;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ChangeElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.DeleteElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SoftDeleteElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.AttachmentElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement;
import com.rentebex.eas.engine.protocol.namespace.Email.AttMethodElement;
import com.rentebex.eas.engine.protocol.namespace.Email.FlagElement;
import com.rentebex.eas.engine.protocol.namespace.Email.MeetingRequestElement;
import com.rentebex.eas.engine.protocol.namespace.Email.ReadElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;
import com.rentebex.eas.engine.smime.NativeSMIME;
import com.rentebex.eas.engine.utility.CalendarUtilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fields below are shared with the inner EasEmailSyncParser, which reads the mailbox, account,
 * policy and Google-host setting through the enclosing instance and reuses its bind-argument
 * arrays.
 */
public class EmailJobSyncAdapter extends AbstractJobSyncAdapter {
    private static final String TAG = "EmailSyncAdapter";

    /**
     * Restored in the constructor only when the account has a nonzero policy key; when null,
     * attachment filtering and the lookback cap are skipped.
     */
    private final Policy mPolicy;
    /**
     * Column indexes into UPDATES_PROJECTION; each must match the position of its name in that
     * array, e.g. 2 selects syncServerId.
     */
    private static final int UPDATES_READ_COLUMN = 0;
    private static final int UPDATES_MAILBOX_KEY_COLUMN = 1;
    private static final int UPDATES_SERVER_ID_COLUMN = 2;
    private static final int UPDATES_FLAG_COLUMN = 3;
    private static final int UPDATES_MESSAGE_ID_COLUMN = 4;
    private static final String[] UPDATES_PROJECTION = {
            "flagRead", "mailboxKey",
            "syncServerId", "flagFavorite",
            "_id"
    };


    /**
     * Selection used by messageReferenced: it finds Body rows whose sourceMessageKey is a given
     * message id.
     */
    private static final String WHERE_BODY_SOURCE_MESSAGE_KEY = "sourceMessageKey=?";
    /**
     * Selects the messages of one mailbox with bit 512 (0x200) set in flags, the same bit
     * addMoveToTrashItem sets on a message it reports as deleted; cleanup and commit delete these
     * rows.
     */
    private static final String WHERE_MAILBOX_KEY_AND_MOVED = "mailboxKey=? AND (flags&512)!=0";

    /**
     * Index of _id in MESSAGE_ID_SUBJECT_PROJECTION; the delete paths read only this column.
     */
    private static final int MESSAGE_ID_SUBJECT_ID_COLUMN = 0;
    private static final String[] MESSAGE_ID_SUBJECT_PROJECTION = {
            "_id",  "subject"
    };
    /**
     * Captures the parameters from attid onward in a relative src, e.g. from
     * src="?ui=2&amp;view=att&amp;attid=0.1" it captures "attid=0.1".
     */
    private static final Pattern GOOGLE_INLINE_PATTERN = Pattern.compile(
            "src=\"\\?.*?view=att&amp;(.*?attid=.*?)\"");

    // Support for the images which use an invalid src attribute in the email body.
    private static final Pattern GOOGLE_EMOTICON_INLINE_PATTERN = Pattern.compile(
            "<img.*?goomoji=\"(.*?)\"(.*?)>");
    /**
     * Applied only to the text of a single emoticon img tag, so its first match is that tag's own
     * src attribute.
     */
    private static final Pattern GOOGLE_EMOTICON_SRC_PATTERN = Pattern.compile("src=\"(.*?)\"");

    /**
     * Two-slot bind array reused by getServerIdCursor for the server id and the mailbox id; each
     * use fills both slots just before its query, so values from an earlier call never leak into a
     * later one.
     */
    String[] mBindArguments = new String[2];
    /**
     * One-slot bind array shared by cleanup, messageReferenced and commit; each fills slot 0 right
     * before the query that reads it.
     */
    String[] mBindArgument = new String[1];
    /**
     * Local ids of deleted-table rows sent in the last Delete command; addCleanupOps removes those
     * rows and their S/MIME files.
     */
    ArrayList<Long> mDeletedIdList = new ArrayList<Long>();
    /**
     * Local ids of updated-table rows handled by the last command; an id is taken out again when
     * its record must stay pending.
     */
    ArrayList<Long> mUpdatedIdList = new ArrayList<Long>();
    /** The mailbox, read and favorite state each handled message had when its change was read. */
    HashMap<Long, String> mUpdatedState = new HashMap<Long, String>();

    /**
     * Sizes of the changed, added and deleted lists from the last parse.
     */
    int mResultChange = 0;
    int mResultAdd    = 0;
    int mResultDelete = 0;
    /**
     * Copied from the parser after each parse and returned by isLooping.
     */
    boolean mIsLooping = false;
    /**
     * True when the server's protocol version is 2.5 or lower, e.g. 2.5 gives true and 12.0 false;
     * commandAdds uses it to set the loaded state and the body type.
     */
    boolean mbExchange2003 = false;
    /**
     * Set only when the host name ends with .google.com; it gates the inline-image rewriting in
     * parseAttachmentElement.
     */
    private boolean mGoogleHost; 

    public EmailJobSyncAdapter(EasSyncService service) {
        super(service.mMailbox, service);
        mbExchange2003 = (service.mProtocolVersionDouble <= 2.5);
        if (mAccount.mPolicyKey != 0) {
            mPolicy = Policy.restorePolicyWithIdProxy(mContext, mAccount.mPolicyKey);
        } else {
            mPolicy = null;
        }

        // The host is trimmed and lower-cased before the suffix test, so " M.GOOGLE.COM " counts
        // as a Google host; an empty or null host leaves the field false.
        String hostName = service.mHostAddress;
        if (!TextUtils.isEmpty(hostName)) {
            hostName = hostName.trim();
            hostName = hostName.toLowerCase();
            mGoogleHost = hostName.endsWith(".google.com")? Boolean.TRUE : Boolean.FALSE;
        }
    }

    /**
     * Runs the response through a fresh EasEmailSyncParser and then copies its looping state and
     * list sizes into the mResult fields; if parse throws, those fields keep the values of the
     * previous call.
     */
    @Override
    public boolean parse(String collectionId, TopLevelElement topLevelElement) throws IOException {
        EasEmailSyncParser p = new EasEmailSyncParser(topLevelElement, this);
        boolean res = p.parse(collectionId);
        mIsLooping = p.isLooping();
        mResultChange = p.changedEmails.size();
        mResultAdd    = p.newEmails.size();
        mResultDelete = p.deletedEmails.size();
        return res;
    }

    /**
     * Picks a lookback window from the server's item estimate and stores it both in memory and in
     * the provider. Does nothing on the first sync (key "0") or when auto filtering is off.
     */
    @Override
    public void setAutomaticLookback() {
        // No automatic lookback for initial sync (Sync Key 0)
        if ("0".equals(mMailbox.mSyncKey))
            return;

        if (mService.isAutoFilter()){
            int lookback;

            // Thresholds on the estimate: above 1050 gives 1; 351 to 1050, or -1, gives 2; 151 to
            // 350 gives 3; 76 to 150 gives 4; 5 to 75 gives 5; below 5, other than -1, falls back
            // to the second estimate. E.g. an estimate of 200 gives 3, logged as "One week".
            int accountCount = mService.getEstimate(3);
            if (accountCount > 1050){
                lookback = 1;
            } else if ((accountCount <= 350) && (accountCount != -1)) {
                if (accountCount > 150) {
                    lookback = 3;
                } else if (accountCount > 75) {
                    lookback = 4;
                } else if (accountCount < 5) {
                    // For smaller numbers, use the per-mailbox count
                    accountCount = mService.getEstimate(0);
                    if ((accountCount >= 0) && (accountCount < 100)) {
                        lookback = 0;
                    } else {
                        lookback = 5;
                    }
                } else {
                    lookback = 5;
                }
            } else {
                lookback = 2;
            }

            // The policy's maximum lookback is applied through getEmailFilter, whose result
            // replaces the chosen value.
            if (mPolicy != null) {
                lookback = EasSyncService.getEmailFilter(lookback, mPolicy.mMaxEmailLookback);
            }

            ContentValues cv = new ContentValues();
            Uri uri;
            // A mailbox of type 0 stores the value on the account row; any other type stores it on
            // the mailbox row.
            if (mMailbox.mType == 0) {
                mAccount.mSyncLookback = lookback;
                cv.put("syncLookback", lookback);
                uri = ContentUris.withAppendedId(Account.CONTENT_URI, mAccount.mId);
            } else {
                mMailbox.mSyncLookback = lookback;
                cv.put("syncLookback", lookback);
                uri = ContentUris.withAppendedId(Mailbox.CONTENT_URI, mMailbox.mId);
            }
            ContentResolver resolver = mContext.getContentResolver();
            resolver.update(uri, cv, null, null);

            // Indexed directly by the final lookback, so values 0 to 6 map to these names; the
            // provider is already updated before this lookup runs.
            String[] windows = {"Automatic", "One day", "Three days", "One week", "Two weeks",
                    "One month", "All"};
            Log.d(TAG, "Auto lookback: " + windows[lookback]);
        }
    }

    @Override
    public boolean isLooping() {
        return mIsLooping;
    }

    /**
     * Syncing is allowed only while automatic sync is on for this account and the email provider
     * authority.
     */
    @Override
    public boolean isSyncable() {
        return ContentResolver.getSyncAutomatically(mAccountManagerAccount,
                "com.android.email.provider");
    }

    /**
     * Removes this mailbox's rows from the message table and from the deleted and updated tables,
     * so no pending local change is sent afterwards. It then clears the service's pending request
     * and deletes the mailbox's attachment files from storage.
     */
    @Override
    public void wipeAll() {
        final ContentResolver cr = mContext.getContentResolver();
        // Delete all messages
        cr.delete(Message.CONTENT_URI, "mailboxKey=" + mMailbox.mId, null);
        cr.delete(Message.DELETED_CONTENT_URI, "mailboxKey=" + mMailbox.mId, null);
        cr.delete(Message.UPDATED_CONTENT_URI, "mailboxKey=" + mMailbox.mId, null);
        mService.clearRequest();
        // Delete all attachments
        AttachmentUtilities.deleteAllMailboxAttachmentFiles(mContext, mAccount.mId,
                mMailbox.mId);
    }

    /**
     * Process Google inline attachments. Replace the relative attachment src in the html body
     * with the cid url of the matching attachment.
     *
     * @param msg the message with attachments to be processed
     */
    public static void processInlineAttachments(EmailContent.Message msg) {
        // Without HTML there is nothing to rewrite, so text-only messages return unchanged.
        if (msg.mHtml==null) {
            return;
        }

        // Google Inline Attachments processing
        Matcher m = GOOGLE_INLINE_PATTERN.matcher(msg.mHtml);
        if ((null != m) && m.find()) {
            // Text between matches is copied by appendReplacement and appendTail; a match with no
            // matching attachment is not replaced, and its original text is carried over by the
            // next append.
            StringBuffer sb = new StringBuffer(msg.mHtml.length());

            do {
                String[] srcattr = m.group(1).split("&amp;");
                String attid = null;
                // A realattid part wins and ends the scan; otherwise the first attid part is used.
                // E.g. "attid=0.1&amp;realattid=f_x" gives "/f_x", and "attid=0.1" alone gives
                // "_0.1". The prefix character is part of the suffix matched against
                // att.mLocation.
                for (String s : srcattr) {
                    if (null == attid && s.startsWith("attid=")) {
                        attid = "_" + s.substring("attid=".length());
                    } else if (s.startsWith("realattid=")) {
                        attid = "/" + s.substring("realattid=".length());
                        break;
                    }
                }

                if (null != attid) {
                    // The first attachment with a content id whose location ends with the suffix
                    // wins; e.g. location "x/f_x" with content id "img1" turns the src into
                    // src="cid:img1".
                    Iterator<Attachment> it = msg.mAttachments.iterator();
                    while (it.hasNext()) {
                        Attachment att = it.next();
                        String location = att.mLocation;
                        if (null != att.mContentId && null != location && location.endsWith(attid)) {
                            // appendReplacement treats $ and backslash in the replacement as group
                            // references and escapes; an exception from it reaches
                            // parseAttachmentElement's catch, and mHtml is left unchanged because
                            // it is assigned only at the end.
                            m.appendReplacement(sb, "src=\"cid:" + att.mContentId + "\"");
                            break;
                        }
                    }
                }
            } while (m.find());
            // Copies the text after the last replaced match, including any src attributes that
            // were not replaced.
            m.appendTail(sb);
            msg.mHtml = sb.toString();
        }
    }

    /**
     * Process Inline Emoticon attachments for Google. Replace the invalid src image attributes with
     * cid url that can be found in the attachments.
     *
     * @param msg the message with attachments to be processed
     */
    public static void processEmoticonInlineAttachments(EmailContent.Message msg) {
        if (msg.mHtml == null) {
            return;
        }

        // Google Emoticon Inline Attachments processing
        Matcher m = GOOGLE_EMOTICON_INLINE_PATTERN.matcher(msg.mHtml);
        // group(1) is the goomoji attribute value and group() is the whole img tag, which is
        // rebuilt below when an attachment matches.
        if ((null != m) && m.find()) {
            StringBuffer sb = new StringBuffer(msg.mHtml.length());

            do {
                String srcContent = m.group();
                String attid = m.group(1);

                if(null != attid && null != srcContent) {
                    Iterator<Attachment> it = msg.mAttachments.iterator();
                    while (it.hasNext()) {
                        Attachment att = it.next();
                        String cid = att.mContentId;
                        if (null != cid) {
                            // A content id must split on "@" into exactly two parts, and the part
                            // before "@" must equal the goomoji value. E.g. goomoji="abc" matches
                            // content id "abc@host", and the tag's first src attribute becomes
                            // src="cid:abc@host".
                            String[] identifies = cid.split("@");
                            if ((null != identifies) && (identifies.length == 2)) {
                                String attchId = identifies[0];
                                if (attid.equals(attchId)) {
                                    StringBuffer sbSrc = new StringBuffer(srcContent.length());
                                    Matcher srcMatch = GOOGLE_EMOTICON_SRC_PATTERN.matcher(srcContent);

                                    if ((null != srcMatch) && srcMatch.find()) {
                                        String newSrc = "src=\"cid:" + att.mContentId + "\"";
                                        srcMatch.appendReplacement(sbSrc, newSrc);
                                        srcMatch.appendTail(sbSrc);
                                        // The whole img tag is replaced by the rewritten tag, and
                                        // the first matching attachment ends the search for this
                                        // tag.
                                        m.appendReplacement(sb, sbSrc.toString());
                                        break;
                                    }
                                }
                            }
                        }
                    }
               }
            } while (m.find());
            m.appendTail(sb);
            msg.mHtml = sb.toString();
        }
    }

    @Override
    public String getCollectionName() {
        return "Email";
    }

    /**
     * The extension is the text after the last dot, lower-cased, and only when that dot is neither
     * the first nor the last character. E.g. "a.PDF" looks up "pdf", ".profile" and "name." give
     * application/octet-stream, and an extension unknown to MimeTypeMap, such as "x.zzz", gives
     * "application/zzz".
     */
    private static String getMimeTypeFromFileName(String name) {
        String type;
        String extension = null;
        int lastDot = name.lastIndexOf('.');
        if ((lastDot > 0) && (lastDot < name.length() - 1)) {
            extension = name.substring(lastDot + 1).toLowerCase();
        }
        if (extension == null) {
            type = "application/octet-stream";
        } else {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type == null)
                type = "application/" + extension;
        }
        return type;
    }

    /**
     * Builds an unsaved Attachment from an AirSyncBase attachment element, or returns null when
     * the display name, estimated size or file reference is missing. The size must parse as a
     * long, or NumberFormatException propagates. The file reference becomes mLocation, which
     * processInlineAttachments later matches by suffix.
     */
    public static Attachment createAttachmentContentValues(final long accountId, Policy policy,
            final com.rentebex.eas.engine.protocol.namespace.AirSyncBase.AttachmentElement attachment) {
        String name = null;
        String size = null;
        String location = null;
        String contentId = null;
        boolean bIsInline = false;

        if (attachment.mFileReference != null) {
            location = attachment.mFileReference.value();
        }
        if (attachment.mEstimatedDataSize != null) {
            size = attachment.mEstimatedDataSize.value();
        }
        // Right now, we will just skip an attachment that doesn't have
        // the data we need
        if (attachment.mDisplayName != null) {
            // RFC 2047 encoded-words in the display name are decoded here, so mFileName holds
            // readable text.
            name = Utils.RFC2047.decodeText(attachment.mDisplayName.value());
        }

        if (attachment.mMethod != null) {
        }

        if (attachment.mContentId != null) {
            contentId = attachment.mContentId.value();
        }

        if (attachment.mContentLocation != null) {
        }

        if (attachment.mIsInline != null) {
            // Only an IsInline value of exactly 1 marks the attachment inline.
            bIsInline = (attachment.mIsInline.intValue() == 1);
        }

        if ((name != null) && (size != null) && (location != null)) {
            Attachment att = new Attachment();
            att.mEncoding = "base64";
            att.mSize = Long.parseLong(size);
            att.mFileName = name;
            att.mLocation = location;
            att.mMimeType = AttachmentUtilities.inferMimeType(name, att.mMimeType);
            att.mAccountKey = accountId;
            //Google inline attachment use relative url path.
            if (bIsInline && !TextUtils.isEmpty(contentId) && att.mMimeType != null && att.mMimeType.startsWith("image")) {
                // The content id is copied only for inline image attachments with a non-empty id,
                // with angle brackets stripped, e.g. "<img1@host>" becomes "img1@host";
                // parseAttachmentElement counts an attachment as inline by this field.
                att.mContentId = contentId.replace("<", "").replace(">", "");
            }

            // Filter by policy
            if (policy != null) {
                // The policy bit 512 is set when attachments are forbidden or the size is over a
                // positive limit; e.g. limit 1000 and size 1500 sets it, and a limit of 0 never
                // does. The assignment replaces any other bits in mFlags.
                if (policy.mDontAllowAttachments
                        || ((policy.mMaxAttachmentSize > 0)
                                && (att.mSize > policy.mMaxAttachmentSize))) {
                    att.mFlags = 512;
                }
            }

            return att;
        }
        return null;
    }

    /**
     * Same result for an attachment inside the Email-namespace element: AttName is the location
     * and AttSize the size. It returns null when the name, size or location is missing, and unlike
     * the AirSyncBase form it copies the content id whatever the attachment type.
     */
    private static Attachment createAttachmentContentValues(final long accountId, Policy policy,
            final com.rentebex.eas.engine.protocol.namespace.Email.AttachmentElement attachment) {
        String name = null;
        String size = null;
        String location = null;
        String contentId = null;
        boolean bIsInline = false;

        if (attachment.mAttName != null) {
            location = attachment.mAttName.value();
        }
        if (attachment.mAttSize != null) {
            size = attachment.mAttSize.value();
        }
        // Right now, we will just skip an attachment that doesn't have
        // the data we need
        if (attachment.mAttMethod != null) {
        }
        if (attachment.mDisplayName != null) {
            name = Utils.RFC2047.decodeText(attachment.mDisplayName.value());
        }
        if (attachment.mContentId != null) {
            contentId = attachment.mContentId.value();
        }
        if (attachment.mAttMethod != null) {
            // bIsInline is true only when the attach method is ATTACH_OLE.
            bIsInline = (attachment.mAttMethod == AttMethodElement.ATTACH_OLE);
        }

        if ((name != null) && (size != null) && (location != null)) {
            Attachment att = new Attachment();
            att.mEncoding = "base64";
            att.mSize = Long.parseLong(size);
            att.mFileName = name;
            att.mLocation = location;
            att.mContentId = contentId;
            att.mAccountKey = accountId;
            // Embedded messages are typed message/rfc822; a name whose last dot is its first
            // character gains ".eml", e.g. ".msg" becomes ".msg.eml" while "a.msg" is unchanged.
            if (AttMethodElement.ATTACH_EMBEDDED_MSG == attachment.mAttMethod) {
                att.mMimeType = "message/rfc822";
                if (att.mFileName != null && att.mFileName.lastIndexOf('.') == 0) {
                    //just start with "." not eml file
                    att.mFileName += ".eml";
                }
            } else {
                att.mMimeType = AttachmentUtilities.inferMimeType(name, att.mMimeType);
            }

            if (bIsInline && !TextUtils.isEmpty(contentId) && att.mMimeType != null && att.mMimeType.startsWith("image")) {
                att.mContentId = contentId;
            }

            // Filter by policy
            if (policy != null) {
                if (policy.mDontAllowAttachments
                        || ((policy.mMaxAttachmentSize > 0)
                                && (att.mSize > policy.mMaxAttachmentSize))) {
                    att.mFlags = 512;
                }
            }

            return att;
        }
        return null;
    }

    /**
     * Returns null when the element or its status is missing, which commit treats as a flag
     * removed on the server. Otherwise each present field is copied; the status must be numeric or
     * Integer.valueOf throws NumberFormatException, and a reminder counts as set only when its
     * value is 1.
     */
    public static EmailContent.Flags parseFlag(
            final FlagElement flag) {
        EmailContent.Flags messageFlags = null;
        if (flag != null && flag.mStatus != null) {
            messageFlags = new EmailContent.Flags();
            if (flag.mSubject != null) {
                messageFlags.mSubject = flag.mSubject.value();
            }
            if (flag.mStatus != null) {
                messageFlags.mStatus = Integer.valueOf(flag.mStatus.value());
            }
            if (flag.mDateCompleted != null) {
                messageFlags.mDateCompleted = flag.mDateCompleted.value();
            }
            if (flag.mCompleteTime != null) {
                messageFlags.mCompletedTime = flag.mCompleteTime.value();
            }
            if (flag.mStartDate != null) {
                messageFlags.mStartDate = flag.mStartDate.value();
            }
            if (flag.mDueDate != null) {
                messageFlags.mDueDate = flag.mDueDate.value();
            }
            if (flag.mUTCStartDate != null) {
                messageFlags.mUtcStartDate = flag.mUTCStartDate.value();
            }
            if (flag.mUTCEndDate != null) {
                messageFlags.mUtcEndDate = flag.mUTCEndDate.value();
            }
            if (flag.mReminderSet != null) {
                messageFlags.mReminderSet = flag.mReminderSet.intValue() == 1;
            }
            if (flag.mReminderTime != null) {
                messageFlags.mReminderTime = flag.mReminderTime.value();
            }
            if (flag.mOrdinalDate != null) {
                messageFlags.mOrdinalDate = flag.mOrdinalDate.value();
            }
            if (flag.mSubOrdinalDate != null) {
                messageFlags.mSubOrdinalDate = flag.mSubOrdinalDate.value();
            }
        }

        return messageFlags;

    }

    /**
     * Packs the present meeting fields into a PackedString under fixed keys and adds the message
     * subject as TITLE, so the subject must be parsed before this call, as commandAdds does.
     * Returns null when there is no meeting request. The global object id is stored as a UID
     * converted through CalendarUtilities.
     */
    public static String parseMeetingRequest(
            final EmailContent.Message message,
            final MeetingRequestElement meetingRequest) {
        String meetingInfo = null;
        PackedString.Builder builder = new PackedString.Builder();

        if (meetingRequest != null) {
            if (meetingRequest.mStartTime != null) {
                builder.put("DTSTART",
                        meetingRequest.mStartTime.value());
            }

            if (meetingRequest.mDtStamp != null) {
                builder.put("DTSTAMP",
                        meetingRequest.mDtStamp.value());
            }

            if (meetingRequest.mEndTime != null) {
                builder.put("DTEND",
                        meetingRequest.mEndTime.value());
            }

            if (meetingRequest.mLocation != null) {
                builder.put("LOC",
                        meetingRequest.mLocation.value());
            }

            if (meetingRequest.mOrganizer != null) {
                builder.put("ORGMAIL",
                        meetingRequest.mOrganizer.value());
            }

            if (meetingRequest.mGlobalObjId != null) {
                builder.put("UID",
                        CalendarUtilities.getUidFromGlobalObjId(
                                meetingRequest.mGlobalObjId.value()));
            }

            if (meetingRequest.mRecurrenceId != null) {
                builder.put("RULEID",
                        meetingRequest.mRecurrenceId.value());
            }

            if (meetingRequest.mResponseRequested != null) {
                builder.put("RESPONSE",
                        meetingRequest.mResponseRequested.value());
            }

            if (message.mSubject != null) {
                builder.put("TITLE", message.mSubject);
            }
            meetingInfo = builder.toString();
        }

        return meetingInfo;
    }

    /**
     * Fills message from the Email properties and the AirSyncBase body and returns the same
     * instance. fullBody starts true and truncation markers clear it; at the end mFlagLoaded
     * becomes 1 for a full body and 6 otherwise. bSMS switches From and To to SMS address handling
     * and fills an empty subject from the text.
     */
    public static EmailContent.Message parseEmailProperties(Context context, long accountId,
            final EmailContent.Message message, final EmailProperties email, final BodyElement body, boolean bSMS) {
        boolean fullBody = true;

        if (email != null) {
            if (email.mBody != null) {
                message.mText = email.mBody.value();
            }
            if (email.mBodyTruncated != null) {
                int mBodyTruncated = email.mBodyTruncated.intValue();
                // Any positive BodyTruncated value marks the body as partial; 0 or a negative
                // value keeps the current state.
                fullBody = fullBody && (mBodyTruncated <= 0);
            }
            if (email.mBodySize != null) {
            }
            if (email.mCategories != null) {
                if (email.mCategories.mCategory != null) {
                }
            }

            // Importance 2 maps to high and 0 to low; any other value, or no element, gives
            // normal. When email itself is null the priority is not set.
            if (email.mImportance != null) {
                int importance = email.mImportance.enumValue();
                if (importance == 2) {
                    message.mPriority = "high";
                } else if (importance == 0) {
                    message.mPriority = "low";
                } else {
                    message.mPriority = "normal";
                }
            } else {
                message.mPriority = "normal";
            }

            if (email.mThreadTopic != null) {
                message.mThreadTopic = email.mThreadTopic.value();
            }
            if (email.mConversationId != null) {
                message.mConversationId = email.mConversationId.value();
            }
            if (email.mConversationIndex != null) {
                message.mConversationIndex = email.mConversationIndex.value();
            }

            // MIME data is turned into HTML by EmlParser with attachments off, and its truncation
            // result replaces fullBody rather than combining with it. A parse failure is printed
            // and leaves mHtml and fullBody as they were. Empty MIME data sets fullBody from
            // MimeTruncated alone.
            if (email.mMimeData != null) {
                String mimeData = email.mMimeData.value();
                if (!TextUtils.isEmpty(mimeData)) {
                    // Get an InputStream for the MIME data
                    BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(
                            mimeData.getBytes()));
                    try {
                        // Our smart EML parser can do the heavy lifting
                        EmlParser parser = EmlParser.createEml(context, accountId, -1L, false);
                        parser.useAttachment(false);
                        parser.parse(in);
                        EmlEmail eml = parser.getResult();

                        boolean truncate = false;
                        if (email.mMimeTruncated != null) {
                            // MimeTruncated counts as truncated only when its text is exactly "1".
                            truncate = email.mMimeTruncated.value().equals("1");
                        }

                        fullBody = (!eml.isTruncated(truncate));
                        message.mHtml = eml.getBody();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    fullBody = true;
                    if (email.mMimeTruncated != null) {
                        boolean truncate = email.mMimeTruncated.value().equals("1");
                        fullBody = (!truncate);
                    }
                }
            }

            if (email.mCc != null) {
                Address[] addresses = Address.parse(email.mCc.value());
                message.mCc = Address.pack(addresses);
            }

            if (email.mDateReceived != null) {
                long millis = Utility.parseEmailDateTimeToMillis(
                        email.mDateReceived.value());
                message.mTimeStamp = millis;
            }

            // For SMS, the first two entries from parseSMSAddress are used: equal entries give
            // just that value, and different ones give a quoted name and an address, e.g. "a" and
            // "b" give "\"a\" <b>", with entry 0 as the display name. When parsing returns null,
            // the raw text is used for both mFrom and the display name.
            if (email.mFrom != null) {
                if(bSMS){
                    String fromAddress = email.mFrom.value();
                    if(!TextUtils.isEmpty(fromAddress)){
                        String[] sms_addrs = Utils.parseSMSAddress(fromAddress);
                        if(sms_addrs == null){
                            message.mFrom = message.mDisplayName = fromAddress;
                        }else{
                            if(sms_addrs[0].equals(sms_addrs[1]))
                                message.mFrom = sms_addrs[0];
                            else
                                message.mFrom = "\"" +  sms_addrs[0] + "\"" + " <" + sms_addrs[1] + ">";
                            message.mDisplayName = sms_addrs[0];
                        }
                    }
                }else{
                    // For mail, the display name is the friendly form of the first parsed address,
                    // and all addresses are packed into mFrom.
                    Address[] froms = null;
                    froms = Address.parse(email.mFrom.value());
                    if (froms != null && froms.length > 0) {
                        message.mDisplayName = froms[0].toFriendly();
                    }
                    message.mFrom = Address.pack(froms);
                }
            }
            // Meeting requests and cancellations are matched by equals, the rest by contains, in
            // this order, and each branch ORs one bit into mFlags. Order matters:
            // "IPM.Note.SMIME.MultipartSigned" also contains "IPM.Note.SMIME", so it is tested
            // first and gets 0x200000 instead of 0x400000; parseAttachmentElement reads both bits.
            if (email.mMessageClass != null) {
                final String messageClass = email.mMessageClass.value();
                if (messageClass.equals("IPM.Schedule.Meeting.Request")) {
                    message.mFlags |= 4;
                } else if (messageClass.equals("IPM.Schedule.Meeting.Canceled")) {
                    message.mFlags |= 8;
                } else if(messageClass.contains("IPM.Note.Rules.OofTemplate.Microsoft")){
                    message.mFlags |= 0x8000000;
                } else if(messageClass.contains("IPM.Note.SMIME.NDR")){
                    message.mFlags |= 0x100000;
                }else if(messageClass.contains("IPM.Note.SMIME.MultipartSigned")){
                    message.mFlags |= 0x200000;
                }else if(messageClass.contains("IPM.Note.SMIME")){
                    message.mFlags |= 0x400000;
                }else if(messageClass.contains("IPM.InfoPathForm")){
                    message.mFlags |= 0x800000;
                }else if(messageClass.contains("IPM.VoiceNotes")){
                    message.mFlags |= 0x1000000;
                }else if(messageClass.contains("IPM.Sharing")){
                    message.mFlags |= 0x2000000;
                }else if(messageClass.contains("IPM.Post.Rss")){
                    message.mFlags |= 0x4000000;
                }else if(messageClass.contains("IPM.Schedule.Meeting.Resp.Pos")){
                    message.mFlags |= 0x40;
                }else if(messageClass.contains("IPM.Schedule.Meeting.Resp.Tent")){
                    message.mFlags |= 0x100;
                }else if(messageClass.contains("IPM.Schedule.Meeting.Resp.Neg")){
                    message.mFlags |= 0x80;
                }
            }

            if (email.mRead != null) {
                // Read is true only for an enum value of 1.
                message.mFlagRead = (email.mRead.enumValue() == 1);
            }
            if (email.mReplyTo != null) {
                Address[] replys = Address.parse(email.mReplyTo.value());
                message.mReplyTo = Address.pack(replys);
            }
            if (email.mSubject != null) {
                String subject = email.mSubject.value();
                message.mSubject = Utils.RFC2047.decodeText(subject);
            }
            if (email.mTo != null) {
                if(bSMS){
                    String toAddress = email.mTo.value();
                    if(!TextUtils.isEmpty(toAddress)){
                        String[] sms_addrs = Utils.parseSMSAddress(toAddress);
                        if(sms_addrs == null)
                            message.mTo = toAddress;
                        else{
                            if(sms_addrs[0].equals(sms_addrs[1]))
                                message.mTo = sms_addrs[0];
                            else
                                message.mTo = "\"" +  sms_addrs[0] + "\"" + " <" + sms_addrs[1] + ">";
                        }
                    }
                }else{
                    Address[] toAddresses = Address.parse(email.mTo.value());
                    message.mTo = Address.pack(toAddresses);
                }
            }
            // The conversation id is also kept Base64-encoded, with the URL-safe alphabet, from
            // its default-charset bytes.
            if(email.mConversationId != null){
                String serverConversationId = email.mConversationId.value();
                message.mServerConversationId = Base64.encodeToString(serverConversationId.getBytes(), Base64.URL_SAFE);
            }
            // LastVerbExecuted 1 or 2 sets 0x40000 and 3 sets 0x80000; other values set nothing,
            // and a non-numeric value throws. Bits are only added here, while commandChanges
            // clears both before setting one.
            if(email.mLastVerbExecuted != null){
                int val = Integer.valueOf(email.mLastVerbExecuted.value());
                switch(val){
                case 1:
                case 2:
                    message.mFlags |= 0x40000;
                    break;
                case 3:
                    message.mFlags |= 0x80000;
            }
            }
        }

        // Body type defaults to "1"; only type "2" fills mHtml, and any other type fills mText. A
        // body element without data blanks both mHtml and mText, overriding values set from the
        // properties above.
        if (body != null) {
            String type = "1";
            if (body.mType != null) {
                type = body.mType.value();
            }
            // Extract the fields that interest us
            if (body.mData != null) {
                if (type.equals("2")) {
                    message.mHtml = body.mData.value();
                } else {
                    message.mText = body.mData.value();
                }
            } else {
                message.mHtml = "";
                message.mText = "";
            }
            // Boolean.valueOf is true only for the text "true" in any case, so only that value
            // marks the body truncated; here fullBody can only be cleared, never set.
            if (body.mTruncated != null) {
                String truncated = body.mTruncated.value();
                if (truncated != null) {
                    fullBody = fullBody && (!Boolean.valueOf(truncated));
                }
            }
        }

        // An SMS without a subject gets a snippet of its plain text as its subject.
        if(bSMS){
            if (TextUtils.isEmpty(message.mSubject)) {
                message.mSubject = TextUtilities.makeSnippetFromPlainText(message.mText);
            }
        }

        // E.g. an untruncated body gives 1 and a truncated one 6; commandAdds may later change 1
        // to 4 or 6.
        message.mFlagLoaded = fullBody ? 1 : 6;

        return message;
    }

    /**
     * Queues deletes of the deleted-table rows sent in the last command and removes their S/MIME
     * files at once, before the batch runs. Updated-table rows are deleted unconditionally when no
     * state was recorded; otherwise only if the message's current mailbox, read and favorite
     * values still equal the recorded text. E.g. a recorded "12,1,0" against a current "12,0,0"
     * keeps the row for the next sync, and a message that no longer exists makes ifnull fall back
     * to the recorded state, so its row is deleted.
     */
    private void addCleanupOps(ArrayList<ContentProviderOperation> ops) {
        for (Long id : mDeletedIdList) {
            ops.add(ContentProviderOperation.newDelete(
                    ContentUris.withAppendedId(Message.DELETED_CONTENT_URI, id)).build());
            NativeSMIME.deleteSMIMEFile(mContext, mAccount.mEmailAddress, id);
        }

        // Remove the handled update records, but not one whose message changed again since its
        // change was read (that change merged into the record and still has to go up)
        for (Long id : mUpdatedIdList) {
            String state = mUpdatedState.get(id);
            ops.add(ContentProviderOperation.newDelete(
                    ContentUris.withAppendedId(Message.UPDATED_CONTENT_URI, id)).withSelection(state == null
                    ? null : "ifnull((select mailboxKey||','||flagRead||','||flagFavorite from Message"
                    + " where _id=?1),?2)=?2", state == null ? null : new String[] {id.toString(), state})
                    .build());
        }
    }

    /**
     * Delete moved messages and the handled delete/update records after sending them to the server
     */
    @Override
    public void cleanup() {
        // Deletes this mailbox's messages that have bit 512 in flags, together with the records
        // handled by the last command, using the id lists filled since onCommandPrepare.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        mBindArgument[0] = Long.toString(mMailbox.mId);
        // Delete moved messages from previous location
        ops.add(ContentProviderOperation
                .newDelete(Message.CONTENT_URI)
                .withSelection(WHERE_MAILBOX_KEY_AND_MOVED, mBindArgument)
                .build());
        // With no handled records, only the moved-message delete runs.
        if (!mDeletedIdList.isEmpty() || !mUpdatedIdList.isEmpty()) {
            addCleanupOps(ops);
        }

        ContentResolver cr = mContext.getContentResolver();
        // The whole list is committed through Utils.dividerCommit for the email provider
        // authority.
        Utils.dividerCommit(cr, ops, "com.android.email.provider");
    }

    /**
     * Convert an integer to a String and, if less than 10, add a leading 0
     */
    private String formatTwo(int num) {
        // Single digits get a leading zero, e.g. 7 gives "07"; 10 and above use Integer.toString.
        if (num < 10) {
            return "0" + (char)('0' + num);
        } else
            return Integer.toString(num);
    }

    /**
     * Given a Calendar, create a string in GMT time for the Exchange command
     * @param cal the Calendar
     */
    public String formatDateTime(Calendar cal) {
        // Calendar months are zero-based, so 1 is added. Fields are read in the calendar's own
        // zone while the trailing Z is literal, so callers pass a GMT calendar, as
        // getChangeItemList does. Milliseconds are always written as .000.
        StringBuilder sb = new StringBuilder();
        // YYYY-MM-DD
        sb.append(cal.get(Calendar.YEAR));
        sb.append('-');
        sb.append(formatTwo(cal.get(Calendar.MONTH) + 1));
        sb.append('-');
        sb.append(formatTwo(cal.get(Calendar.DAY_OF_MONTH)));
        sb.append('T');
        // HH:MM:SS
        sb.append(formatTwo(cal.get(Calendar.HOUR_OF_DAY)));
        sb.append(':');
        sb.append(formatTwo(cal.get(Calendar.MINUTE)));
        sb.append(':');
        sb.append(formatTwo(cal.get(Calendar.SECOND)));
        sb.append(".000Z");
        return sb.toString();
    }

    /**
     * Determine whether a given message is referred to in a Body's source message key
     */
    private boolean messageReferenced(ContentResolver cr, long id) {
        // Returns true when at least one Body row names this message as its source; a null cursor
        // counts as not referenced. It overwrites mBindArgument[0].
        mBindArgument[0] = Long.toString(id);
        Cursor c = cr.query(EmailContent.Body.CONTENT_URI, EmailContent.Body.ID_PROJECTION,
                WHERE_BODY_SOURCE_MESSAGE_KEY, mBindArgument, null);
        try {
            if (c == null) return false;
            // If so, break out
            if (c.moveToFirst()) return true;
        } finally {
            if (c != null) c.close();
        }
        return false;
    }

    /**
     * No ADD items are generated for this collection.
     */
    @Override
    public Vector<AddElement> getAddItemList() {
        // Returning null means this method produces no Add commands.
        return null;
    }

    /**
     * Builds one Add entry per local SMS message that has not reached the server yet. Each entry
     * is created with class "SMS" and the local message id as text.
     */
    private Vector<AddElement> getSMSList(){
        final ContentResolver cr = mService.mContentResolver;
        Vector<AddElement> addItems = new Vector<AddElement>();
        // Selects this mailbox's messages with no server id whose flags equal exactly 0x10000000,
        // the bit commandAdds sets on SMS messages; a message with any other flag bit also set is
        // not selected.
        final String selection = "mailboxKey=? and syncServerId is null and flags=268435456"; 
        Cursor c = cr.query(EmailContent.Message.CONTENT_URI, EmailContent.Message.CONTENT_PROJECTION,
                selection,
                new String[] {String.valueOf(mMailbox.mId)}, null);
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    // The id is read by column name, while localChange reads the other columns by
                    // fixed index.
                    long id = c.getLong(c.getColumnIndex("_id"));
                    ApplicationDataElement applicationData = localChange(cr, c, id);
                    addItems.add(AddElement.createInstance("SMS", String.valueOf(id), applicationData));
                } while(c.moveToNext());
            }
        } finally {
            if (c != null)
                c.close();
        }
        return addItems;
    }

    private ApplicationDataElement localChange(final ContentResolver cr,
            final Cursor c, long id) {
        // Reads fixed CONTENT_PROJECTION positions 2 (timestamp in milliseconds), 4 (read when 1),
        // 14 and 15 (addresses looked up as display names), so these indexes must follow the
        // projection's order. The timestamp is formatted as RFC 3339 in UTC, a missing body
        // becomes "", and the priority is fixed at 1.
        long timestamp = c.getLong(2);
        Time timeStamp = new Time(Time.TIMEZONE_UTC);
        timeStamp.set(timestamp);
        String body = EmailContent.Body.restoreBodyTextWithMessageId(mContext, id);
        String from = Utils.lookupPerson(mContext, c.getString(14));//get from display name
        String to = Utils.lookupPerson(mContext, c.getString(15));//get to display name
        String dateReceived = timeStamp.format3339(false);
        boolean read = c.getInt(4) == 1;
        int priority = 1;//default normal priority        
        String internetCPID = "20127";
        ApplicationDataElement ele = ApplicationDataElement.createInstance(
                ApplicationDataElement.SMSProperties.createInstance(body == null ? "" : body, to, from, read,
                        priority, dateReceived, internetCPID),
                null, null);
        return ele;
    }

    /**
     * Generate CHANGE commands for read and flag changes.
     */
    @Override
    public Vector<ChangeElement> getChangeItemList() {
        // Returns null for mailbox types 3 and 4, so no Change commands are built for them. For
        // each updated-table row in this mailbox, the id is recorded and the message's current row
        // is compared with the stored values. A Change is sent only when the read state differs
        // or, on protocol 12.0 and later, the favorite differs or a saved Flags record exists.
        Vector<ChangeElement> changeList = null;
        ContentResolver cr = mContext.getContentResolver();
        
        if (mMailbox.mType != 3 && mMailbox.mType != 4) {
            changeList = new Vector<ChangeElement>();
            
            // A message that now sits in this trash mailbox while another mailbox is syncing is
            // skipped below; addMoveToTrashItem reports it as a delete instead.
            long trashMailboxId = Mailbox.findMailboxOfType(mContext, mMailbox.mAccountKey,
                    6);

            Cursor updatesCursor = cr.query(Message.UPDATED_CONTENT_URI,
                    Message.LIST_PROJECTION,
                    "mailboxKey=" + mMailbox.mId,
                    null, null);
            long id;
            EmailProperties properties;
            if (updatesCursor != null) {
            try {
                while (updatesCursor.moveToNext()) {
                    // Say we've handled this update
                    id = updatesCursor.getLong(0);
                    // Added before any check, so cleanup removes the row even when its message is
                    // gone or has no server id; then no state is recorded, and the delete is
                    // unconditional. The continue below still closes the cursor through finally.
                    mUpdatedIdList.add(id);
                    // Look up the current state of the changed message
                    Cursor currentCursor = cr.query(
                            ContentUris.withAppendedId(Message.CONTENT_URI, id),
                            UPDATES_PROJECTION, null, null, null);
                    if (currentCursor != null) {
                        try {
                            if (currentCursor.moveToFirst()) {
                                String serverId = currentCursor.getString(UPDATES_SERVER_ID_COLUMN);
                                // This should never be null
                                if (serverId == null) continue;
                                long mailbox = currentCursor.getLong(UPDATES_MAILBOX_KEY_COLUMN);
                                // Recorded as "mailbox,read,favorite", e.g. mailbox 12, read 1 and
                                // favorite 0 give "12,1,0"; addCleanupOps compares this with the
                                // same concatenation taken at cleanup time.
                                mUpdatedState.put(id, mailbox + "," + currentCursor.getInt(UPDATES_READ_COLUMN)
                                        + "," + currentCursor.getInt(UPDATES_FLAG_COLUMN));
                                if (currentCursor.getLong(UPDATES_MAILBOX_KEY_COLUMN) == trashMailboxId
                                        && mMailbox.mId != trashMailboxId) {
                                    // Moved to trash; handled as a delete
                                } else {
                                    // Column 9 of the updated row holds the value compared with
                                    // the current mailbox key; after the id is taken out, the read
                                    // and flag Change below is still built.
                                    if (mailbox != updatesCursor.getLong(9)) {
                                        // The message moved to another mailbox; keep its update record
                                        mUpdatedIdList.remove(id);
                                    }
                                    // Send flag and read/unread changes back to the server
                                    boolean changed = false;
                                    boolean change = false;
                                    int favorite = 0;
                                    long messageId = currentCursor.getLong(UPDATES_MESSAGE_ID_COLUMN);

                                    EmailContent.Flags messageFlags =
                                        EmailContent.Flags.restoreFlagsWithMessageId(mContext,
                                            messageId);
                                    // Only eas version 12.0 and higher supports flags
                                    if (mService.mProtocolVersionDouble >= 12.0) {
                                        // Before 12.0, changed and change stay false, so only the
                                        // read state can produce a Change. On 12.0 and later,
                                        // changed is set when the favorite differs from column 6
                                        // of the updated row or a Flags record is saved, and
                                        // change marks only the latter.
                                        favorite = currentCursor
                                                .getInt(UPDATES_FLAG_COLUMN);
                                        changed = favorite != updatesCursor
                                                .getInt(6) || messageFlags.isSaved();
                                        change = messageFlags.isSaved() ? true : false;
                                    }
                                    int read = currentCursor.getInt(UPDATES_READ_COLUMN);
                                    // Column 4 of the updated row holds the read value compared
                                    // here; e.g. current read 1 against a stored 0 sends a Change
                                    // even when flags are untouched, and then f stays null so no
                                    // Flag element is sent.
                                    if (changed || (read != updatesCursor.getInt(4))) {
                                        FlagElement f = null;

                                        if (changed) {
                                            // Three cases. A newly set favorite without a saved
                                            // Flags record gets a FollowUp flag with status "2",
                                            // starting now and due 7 days later (7 × 86400000 =
                                            // 604800000 ms). A saved Flags record is sent field by
                                            // field. Otherwise, a favorite cleared with no record
                                            // sends an empty Flag element.
                                            if (!change && favorite != 0) {
                                                long today = System.currentTimeMillis();
                                                Calendar calendar = GregorianCalendar
										        .getInstance(TimeZone.getTimeZone("GMT"));
                                                calendar.setTimeInMillis(today);
                                                String start = formatDateTime(calendar);
                                                calendar.setTimeInMillis(today + 7 * 86400000L);
                                                String end = formatDateTime(calendar);
                                                f = FlagElement.createInstance(
                                                        null, "2", "FollowUp",
                                                        null, null, start, end, start, end, null,
                                                        null, null, null
                                                        );
                                            } else if (change) {
                                                f =
                                                    FlagElement.createInstance(
                                                        messageFlags.mSubject,
                                                        String.valueOf(messageFlags.mStatus),
                                                        "FollowUp",
                                                        messageFlags.mDateCompleted,
                                                        messageFlags.mCompletedTime,
                                                        messageFlags.mStartDate,
                                                        messageFlags.mDueDate,
                                                        messageFlags.mUtcStartDate,
                                                        messageFlags.mUtcEndDate,
                                                        String.valueOf(messageFlags.mReminderSet ? 1 : 0),
                                                        messageFlags.mReminderTime,
                                                        messageFlags.mOrdinalDate,
                                                        messageFlags.mSubOrdinalDate);
                                            } else {
                                                f = FlagElement.createInstance();
                                            }
                                        }
                                        // The read state is included in every Change, whether or
                                        // not it differs.
                                        properties = EmailProperties.createInstance(
                                                read == 1 ? ReadElement.READ : ReadElement.UNREAD,
                                                f, null);
                                        ApplicationDataElement applicationData =
                                            ApplicationDataElement.createInstance(properties, null, null, null);
                                        
                                        ChangeElement element = ChangeElement.createInstance(serverId, applicationData);
                                        changeList.add(element);
                                    }
                                }
                            }
                        } finally {
                            currentCursor.close();
                        }
                    }
                }
            } finally {
                updatesCursor.close();
            }
            }
        }
        
        return changeList;
    }

    /**
     * Generate a DELETE command, based on the Deletes table
     */
    @Override
    public Vector<DeleteElement> getDeleteItemList() {
        // Returns null for mailbox type 4. Otherwise it sends a Delete for each deleted-table row
        // of this mailbox that has a server id and is not the source of any Body, records those
        // ids for cleanup, and then appends Deletes for messages moved to trash. Skipped rows stay
        // in the deleted table and are checked again on the next sync.
        final ContentResolver cr = mContext.getContentResolver();
        Vector<DeleteElement> deleteItems = null;
        if (mMailbox.mType != 4) {
            deleteItems = new Vector<DeleteElement>();
            Cursor deletesCursor = cr.query(Message.DELETED_CONTENT_URI,
                    Message.LIST_PROJECTION,
                    "mailboxKey=" + mMailbox.mId, null, null);
            if (deletesCursor != null) {
            try {
                while (deletesCursor.moveToNext()) {
                    // Column 11 of LIST_PROJECTION is read as the server id; rows without one are
                    // neither sent nor recorded, so they remain.
                    String syncServerId = deletesCursor.getString(11);
                    if (syncServerId != null) {
                        // Don't delete if referred to by body
                        if (messageReferenced(cr, deletesCursor.getLong(0))) {
                            // A message still referenced as a Body's source keeps its deleted row
                            // until no Body refers to it.
                            continue;
                        }
                        deleteItems.add(DeleteElement.createInstance(syncServerId));                
                        mDeletedIdList.add(deletesCursor.getLong(0));
                    }
                }
            } finally {
                deletesCursor.close();
            }
            }

            addMoveToTrashItem(cr, deleteItems);
        }

        return deleteItems;
    }

    /**
     * Does nothing when this mailbox is the trash. For each updated row of this mailbox, it checks
     * whether the message now has the trash mailbox key. If so, it sets bit 0x200 on the message
     * at once, adds a Delete for its server id and removes its S/MIME file.
     */
    private void addMoveToTrashItem(final ContentResolver cr, Vector<DeleteElement> deleteItems) {
        long trashMailboxId = Mailbox.findMailboxOfType(mContext, mMailbox.mAccountKey,
                6);
        ContentValues cv = null;

        if (mMailbox.mId != trashMailboxId) {
              Cursor updatesCursor = cr.query(Message.UPDATED_CONTENT_URI,
                      Message.LIST_PROJECTION,
                      "mailboxKey=" + mMailbox.mId,
                      null, null);

              if (updatesCursor != null) {
              try {
                  while (updatesCursor.moveToNext()) {
                      // Say we've handled this update
                      long id = updatesCursor.getLong(0);
                      mUpdatedIdList.add(id);
                      // Check whether the changed message is now in the trash mailbox
                      Cursor currentCursor = cr.query(
                              ContentUris.withAppendedId(Message.CONTENT_URI, id),
                              UPDATES_PROJECTION,
                              "mailboxKey=" + trashMailboxId,
                              null, null);

                      try {
                          // A cursor with no row means the message is not in trash, and its id is
                          // taken back out of mUpdatedIdList; a null cursor skips the row without
                          // removing the id.
                          if (!(currentCursor != null && currentCursor.moveToFirst())) {
                              if (currentCursor != null && currentCursor.moveToFirst() == false) {
                                  mUpdatedIdList.remove(id);
                              }
                              continue;
                          }

                          String serverId = currentCursor.getString(UPDATES_SERVER_ID_COLUMN);
                          // This should never be null
                          if (serverId == null) continue;

                          cv = new ContentValues();
                          // Flags come from column 8 of the updated row, ORed with 0x200, the bit
                          // WHERE_MAILBOX_KEY_AND_MOVED selects; e.g. stored flags 0x1 become
                          // 0x201. The update is written immediately, not batched with cleanup.
                          cv.put("flags", updatesCursor.getInt(8) | 0x200);
                          cr.update(
                                  ContentUris.withAppendedId(Message.CONTENT_URI, id), cv, null, null);

                          DeleteElement e = DeleteElement.createInstance(serverId);
                          deleteItems.add(e);
                          NativeSMIME.deleteSMIMEFile(mContext, mAccount.mEmailAddress, id);
                      } finally {
                          if (currentCursor != null)
                              currentCursor.close();
                      }
                  }
              } finally {
                  updatesCursor.close();
              }
              }
          }
    }

    /**
     * Reset the lists of handled deleted and updated records before a command is sent
     */
    @Override
    public boolean onCommandPrepare() {
        // Clearing here keeps cleanup from acting on records handled in an earlier command; it
        // always returns true.
        mDeletedIdList.clear();
        mUpdatedIdList.clear();
        mUpdatedState.clear();
        return true;
    }

    @Override
    public void onCommandExecuted() {
    }
    
    @Override
    public void wipe() {
        // Same effect as wipeAll.
        wipeAll();        
    }

    /**
     * Collects the server's Add, Delete, SoftDelete and Change commands into newEmails,
     * deletedEmails and changedEmails, and commit then writes them with the sync key. Replies to
     * the client's own commands also add to deletedEmails or store SMS server ids.
     */
    public class EasEmailSyncParser extends AbstractJobSyncParser {

        /**
         * Matches a server id only within this parser's mailbox.
         */
        private static final String WHERE_SERVER_ID_AND_MAILBOX_KEY =
            "syncServerId=? and mailboxKey=?";

        ArrayList<EmailContent.Message> newEmails = new ArrayList<EmailContent.Message>();
        ArrayList<Long> deletedEmails = new ArrayList<Long>();
        ArrayList<ServerChange> changedEmails = new ArrayList<ServerChange>();

        /**
         * The mailbox id as text, computed once for the bind arguments of getServerIdCursor.
         */
        private String mMailboxIdAsString;

        public EasEmailSyncParser(TopLevelElement topLevelElement,
                EmailJobSyncAdapter adapter1) throws IOException {
            // The top-level element is cast to SyncElement, so any other element type throws
            // ClassCastException.
            super((SyncElement) topLevelElement, adapter1);
            mMailboxIdAsString = Long.toString(mMailbox.mId);
        }

        /**
         * Fills the shared two-slot array and queries this mailbox's messages with the given
         * server id; the caller must close the returned cursor, which may be null.
         */
        private Cursor getServerIdCursor(String serverId, String[] projection) {
            mBindArguments[0] = serverId;
            mBindArguments[1] = mMailboxIdAsString;
            return mContentResolver.query(Message.CONTENT_URI, projection,
                    WHERE_SERVER_ID_AND_MAILBOX_KEY, mBindArguments, null);
        }

        /**
         * Builds attachments from the AirSyncBase list when present, otherwise from the
         * Email-namespace list, and drops elements missing a name, size or location. Returns true
         * when any kept attachment has a non-empty content id, even if the list is then discarded
         * for an S/MIME message.
         */
        private boolean parseAttachmentElement(final Message msg,
                ApplicationDataElement applicationData) {
            boolean hasInlineAtts = false;
            if (applicationData != null) {
                ArrayList<Attachment> atts = new ArrayList<Attachment>();
                if (applicationData.mAttachments != null
                        && applicationData.mAttachments.mAttachment != null) {
                    int validAttachmentNum = applicationData.mAttachments.mAttachment.length;
                    if (validAttachmentNum > 0) {
                        for (AttachmentElement attachment : applicationData.mAttachments.mAttachment) {

                            Attachment att = createAttachmentContentValues(mAccount.mId, mPolicy, attachment);
                            if (att != null) {
                                atts.add(att);
                            }
                            if (att != null && !hasInlineAtts && !TextUtils.isEmpty(att.mContentId)) {
                                hasInlineAtts = true;
                            }
                        }
                    }
                } else if (applicationData.mEmail != null &&
                        applicationData.mEmail.mAttachments != null &&
                        applicationData.mEmail.mAttachments.mAttachment != null) {

                    int validAttachmentNum = applicationData.mEmail.mAttachments.mAttachment.length;
                    if (validAttachmentNum > 0) {
                        for (com.rentebex.eas.engine.protocol.namespace.Email.AttachmentElement attachment : applicationData.mEmail.mAttachments.mAttachment) {
                            Attachment att = createAttachmentContentValues(mAccount.mId, mPolicy, attachment);
                            if (att != null) {
                                atts.add(att);
                            }
                            if (att != null && !hasInlineAtts && !TextUtils.isEmpty(att.mContentId)) {
                                hasInlineAtts = true;
                            }
                        }
                    }


                }
                if (atts.size() > 0) {
                    //UserMessage MessageClass = IPM.Note.SMIME and Signed message.
                    //Attachment -> SMIME.p7m file.
                     if((msg.mFlags & 0x400000) != 0
                         || (msg.mFlags & 0x200000) != 0){
                         // Bits 0x400000 and 0x200000 come from the message class in
                         // parseEmailProperties; such messages get no attachment list and
                         // mFlagAttachment false.
                         msg.mFlagAttachment = false;
                     } else {
                         msg.mFlagAttachment = true;
                         msg.mAttachments = atts;
                         // The rewriting reads mHtml, so parseEmailProperties must run before
                         // this, and both rewriters search the attachment list assigned just
                         // above.
                         if (mGoogleHost) {
                             //Add support for the google images use wrong src in html email body.
                             try{
                                 processInlineAttachments(msg);
                                 processEmoticonInlineAttachments(msg);
                             }catch(Exception e){
                                 // Keep the html unchanged
                             }
                         }
                     }
                }
            }
            return hasInlineAtts;
        }

        @Override
        public void commandAdds(AddElement[] adds) throws IOException {
            // The change count is increased once per command, not per item. Each add needs a
            // server id, and an add without application data creates no message. Properties are
            // parsed first because the attachment, meeting and flag steps read mHtml, mFlags and
            // mSubject set there.
            EmailJobSyncAdapter.this.incrementChangeCount();
            ArrayList<EmailContent.Message> emails = newEmails;
            
            for (AddElement add : adds) {
                if(add != null && add.mServerId != null){
                    ApplicationDataElement applicationData = add.mApplicationData;
                    String serverId = add.mServerId.value();
                    EmailContent.Message msg = new EmailContent.Message();
                    msg.mAccountKey = mAccount.mId;
                    msg.mMailboxKey = mMailbox.mId;
                    msg.mServerId = serverId;
                    
                    // bSMS is true only when the add's class is exactly "SMS".
                    boolean bSMS = (add.mClass != null && "SMS".equals(add.mClass.value())); 
                    if (applicationData != null) {
                        msg = parseEmailProperties(mContext, mAccount.mId, msg,
                                applicationData.mEmail,
                                applicationData.mBody,
                                bSMS);
                        
                         //parse attachments                       
                        boolean hasInlineAtts = parseAttachmentElement(msg,
                                applicationData);
                        // SMS messages get bit 0x10000000, which the selection in getSMSList
                        // matches.
                        if(bSMS)
                            msg.mFlags |= 0x10000000;
                        if (applicationData.mEmail != null) {
                            // Meeting info stays null when the message has no meeting request.
                            msg.mMeetingInfo = parseMeetingRequest(msg, applicationData.mEmail.mMeetingRequest);
                            EmailContent.Flags f = parseFlag(applicationData.mEmail.mFlag);

                            // Any nonzero flag status makes the message a favorite, and only
                            // status 1 also marks it complete; e.g. status 2 gives a favorite that
                            // is not complete.
                            msg.mFlagFavorite = false;
                            if (f != null && f.mStatus != 0) {
                                msg.mFlagFavorite = true;
                                if (f.mStatus == 1) {
                                    msg.mFlagFavoriteComplete = true;
                                }
                            }
                            // mMessageFlags may be null; saveEmailWhenTooLargeException then adds
                            // no Flags insert.
                            msg.mMessageFlags = f;
                        }
                        //The Body is loaded completely. Change the loaded status to "one part".
                        if(hasInlineAtts
                            && !TextUtils.isEmpty(msg.mHtml)
                            && msg.mFlagLoaded == 1){
                            // Applies only to a full body (1) with HTML and inline attachments; a
                            // truncated body keeps 6.
                            msg.mFlagLoaded = 4;
                        }

                        //Exchange 2003 with no body transferred
                        if (mbExchange2003 && (msg.mFlagLoaded ==
                            1) && TextUtils.isEmpty(msg.mHtml) && TextUtils.isEmpty(msg.mText)) {
                            // A full-body message from a server at 2.5 or lower with neither HTML
                            // nor text is marked 6, like a truncated one.
                            msg.mFlagLoaded = 6;
                        }

                        // Save the format in which this message was synced
                        if (mAccount.mMessageFormat == 0) {
                            // Body type: account format 0 always gives 0; otherwise servers above
                            // 2.5 give 2, and servers at 2.5 or lower give 0 without HTML and 1
                            // with it.
                            msg.mBodyType = 0;
                        } else if (!mbExchange2003) {
                            msg.mBodyType = 2;
                        } else if (TextUtils.isEmpty(msg.mHtml)) {
                            msg.mBodyType = 0;
                        } else {
                            msg.mBodyType = 1;
                        }
                        emails.add(msg);
                    }
                }
            }            
        }

        @Override
        public void commandDeletes(DeleteElement[] deleteElement) throws IOException {
            // Maps each server id to the local message id in this mailbox; ids with no local
            // message are ignored.
            EmailJobSyncAdapter.this.incrementChangeCount();
            ArrayList<Long> deletes = deletedEmails;
            for (DeleteElement del : deleteElement) {
                if(del != null && del.mServerId != null){
                    String serverId = del.mServerId.value();
                    Cursor c = getServerIdCursor(serverId, MESSAGE_ID_SUBJECT_PROJECTION);
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                deletes.add(c.getLong(MESSAGE_ID_SUBJECT_ID_COLUMN));
                            }
                        } finally {
                            c.close();
                        }
                    } 
                }
            }            
        }

        @Override
        public void commandSoftDeletes(SoftDeleteElement[] softDeleteElement)
                throws IOException {
            // Soft deletes are handled exactly like deletes: commit removes the local message.
            EmailJobSyncAdapter.this.incrementChangeCount();
            ArrayList<Long> deletes = deletedEmails;
            for (SoftDeleteElement del : softDeleteElement) {
                if(del != null && del.mServerId != null){
                    String serverId = del.mServerId.value();
                    Cursor c = getServerIdCursor(serverId, MESSAGE_ID_SUBJECT_PROJECTION);
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                deletes.add(c.getLong(MESSAGE_ID_SUBJECT_ID_COLUMN));
                            }
                        } finally {
                            c.close();
                        }
                    } 
                }
            }            
        }
        
        @Override
        public void commandChanges(ChangeElement[] changeElement) throws IOException {
            // For each change that carries data, reads the local message's old read, favorite and
            // flags values; a server id with no local message leaves id at 0 and these defaults.
            EmailJobSyncAdapter.this.incrementChangeCount();
            ArrayList<ServerChange> changes = changedEmails;
            for (ChangeElement update : changeElement) {
                if(update != null && update.mServerId != null){
                    if(update.mApplicationData == null){
                        Log.d(TAG, "commandChanges : applicationData is null");
                    }else{
                        String serverId = update.mServerId.value();
                        Boolean oldRead = false;
                        boolean oldFavorite = false;
                        int oldFlags = 0;
                        Cursor c = getServerIdCursor(serverId, Message.LIST_PROJECTION);
                        long id = 0;
                        if (c != null) {
                            try {
                                if (c.moveToFirst()) {
                                    oldRead = c.getInt(4) == 1;
                                    oldFavorite = c.getInt(6) == 1;
                                    id = c.getLong(0);
                                    // Columns 4, 6 and 8 of LIST_PROJECTION are read as the read,
                                    // favorite and flags values.
                                    oldFlags = c.getInt(8);   // flags
                                }
                            } finally {
                                c.close();
                            }
                        }

                        Boolean read = null;
                        EmailProperties emailProperties = null;
                        EmailContent.Flags messageFlag = null;
                        Integer flags = null;

                        final ApplicationDataElement applicationData = update.mApplicationData;
                        if (applicationData.mEmail != null) {
                            emailProperties = applicationData.mEmail;
                            if (emailProperties.mRead != null) {
                                read = emailProperties.mRead.enumValue() == 1;
                            }
                            if (emailProperties.mLastVerbExecuted != null) {
                                int val = Integer.valueOf(emailProperties.mLastVerbExecuted.value());

                                // Both verb bits are cleared before one is set, so the latest verb
                                // replaces the earlier one; e.g. old flags 0x40001 with verb 3
                                // become 0x80001, and a value outside 1 to 3 only clears both.
                                // flags stays null when no verb is reported, and commit then
                                // leaves the column untouched.
                                flags = oldFlags;
                                flags &= ~(0x40000 | 0x80000);

                                switch(val){
                                case 1:
                                case 2:
                                    flags |= 0x40000;
                                break;
                                case 3:
                                    flags |= 0x80000;
                                }
                            }
                            
                            messageFlag = parseFlag(applicationData.mEmail.mFlag);
                            // Tying the Flags record to the local message id makes commit's insert
                            // or update point at that message.
                            if (messageFlag != null)
                                messageFlag.mMessageId = id;
                        }
                        // read and oldRead are both boxed through Boolean.valueOf, so != compares
                        // values here. A change with no Read element leaves read null, which
                        // always differs from oldRead, so the change is still queued; commit then
                        // leaves flagRead untouched for it. A flag set or cleared on the server
                        // (favorite as commit computes it) is queued as well.
                        if (read != oldRead ||
                                flags != null ||
                                (messageFlag != null && messageFlag.mStatus != 0) != oldFavorite) {
                            changes.add(new ServerChange(id, read, messageFlag, flags));
                        }
                    }
                }
            }            
        }

        /**
         * Works in two synchronized steps: first moved messages are deleted and new messages saved
         * in their own batches, then deletes, server changes and the new sync key go in one batch.
         * Attachment and S/MIME files of deleted messages are removed while that batch is built,
         * so they are gone even if it fails.
         */
        @Override
        public void commit() throws IOException {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            // The service's synchronizer also guards the batch in responseSMS.
            synchronized (mService.getSynchronizer()) {
                // Delete the backup (moved) messages
                mBindArgument[0] = Long.toString(mMailbox.mId);
                mContentResolver.delete(EmailContent.Message.CONTENT_URI,
                        WHERE_MAILBOX_KEY_AND_MOVED,
                        mBindArgument);

                saveEmail(newEmails);
            }
            // Local ids here come from server deletes and soft deletes, failed SMS adds and
            // OBJECT_NOT_FOUND change replies.
            for (Long id : deletedEmails) {
                ops.add(ContentProviderOperation.newDelete(
                        ContentUris.withAppendedId(Message.CONTENT_URI, id)).build());
                AttachmentUtilities.deleteAllAttachmentFiles(mContext, mAccount.mId, id);
                NativeSMIME.deleteSMIMEFile(mContext, mAccount.mEmailAddress, id);
            }

            if (!changedEmails.isEmpty()) {
                for (ServerChange change : changedEmails) {
                    ContentValues cv = new ContentValues();
                    // A null read leaves flagRead as it is.
                    if (change.read != null) {
                        cv.put("flagRead", change.read);
                    }
                    EmailContent.Flags messageFlags = change.flag;
                    boolean favorite = false;
                    boolean favoriteComplete = false;

                    if (messageFlags == null) {
                        // No flag on the server; remove the local one
                        ops.add(ContentProviderOperation
                                .newDelete(EmailContent.Flags.CONTENT_URI)
                                .withSelection(
                                        "message_id=" + change.id,
                                        null).build());
                    } else {
                        // The favorite values follow the flag status: nonzero is a favorite, and 1
                        // is also complete; with no server flag, both are written false.
                        if (messageFlags.mStatus != 0) {
                            favorite = true;
                            if (messageFlags.mStatus == 1) {
                                favoriteComplete = true;
                            }
                        }
                        String[] b = new String[1];
                        b[0] = Long.toString(change.id);
                        ContentResolver cr = mContext.getContentResolver();
                        // See if we have a flag record for this message already
                        Cursor c =
                            cr.query(EmailContent.Flags.CONTENT_URI,
                                new String[] { "_id" },
                                "message_id=?", b, null);
                        try {
                            // An existing Flags row for the message is overwritten with the
                            // server's values; otherwise a new row is inserted.
                            if (c.moveToFirst()) {
                                // If so, update it
                                long id = c.getLong(0);
                                ops.add(ContentProviderOperation
                                        .newUpdate(
                                                ContentUris
                                                .withAppendedId(EmailContent.Flags.CONTENT_URI, id))
                                        .withValues(messageFlags.toContentValues()).build());
                            } else {
                                // Otherwise insert a new record
                                ops.add(ContentProviderOperation
                                    .newInsert(EmailContent.Flags.CONTENT_URI)
                                    .withValues(messageFlags.toContentValues()).build());
                            }
                        } finally {
                            c.close();
                        }
                    }

                    cv.put("flagFavorite", favorite);
                    cv.put("flagFavoriteComplete", favoriteComplete);
                    if (change.flags != null) {
                        cv.put("flags", change.flags);
                    }

                    if (cv.size() > 0) {
                        ops.add(ContentProviderOperation
                                .newUpdate(ContentUris.withAppendedId(Message.CONTENT_URI, change.id))
                                .withValues(cv)
                                .build());
                    }
                }
            }

            ContentValues cv = new ContentValues();
            // The sync key goes in the same batch as the deletes and changes, so they are stored
            // together.
            cv.put("syncKey", mMailbox.mSyncKey);
            ops.add(ContentProviderOperation.newUpdate(
                    ContentUris.withAppendedId(Mailbox.CONTENT_URI, mMailbox.mId))
                    .withValues(cv)
                    .build());
            synchronized (mService.getSynchronizer()) {
                try {
                    // A failed batch fails the sync, so that the sync key is not saved past the
                    // deletes and changes; new messages were already saved above.
                    mContentResolver.applyBatch("com.android.email.provider", ops);
                    Email.i(mContext, TAG, mMailbox.mDisplayName + " SyncKey saved as: "
                            + mMailbox.mSyncKey);

                } catch (RemoteException e) {
                    throw new IOException("email batch failed: " + e);
                } catch (OperationApplicationException e) {
                    throw new IOException("email batch failed: " + e);
                }
            }
        }

        /**
         * Saves messages in batches of five through addSaveOps; e.g. 12 messages are applied as 5,
         * 5 and then the last 2 after the loop. A batch that returns null is retried one message
         * at a time with save, and TransactionTooLargeException falls back to
         * saveEmailWhenTooLargeException for each message of that batch. Other provider errors
         * throw IOException, and finally resets the counters and lists in every case.
         */
        private void saveEmail(ArrayList<EmailContent.Message> emails) throws IOException {
            final int COMMIT_SIZE = 5;
            int count = 0;
            ArrayList<Message> hangOnMessage = new ArrayList<Message>();

            ArrayList<ContentProviderOperation> newMailOps = new ArrayList<ContentProviderOperation>();
            ContentProviderResult[] result;
            for (EmailContent.Message msg : emails) {
                // A null subject is stored as empty text.
                if(msg.mSubject == null){
                    msg.mSubject = "";
                }
                msg.addSaveOps(newMailOps);
                
                hangOnMessage.add(msg);
                count++;
                                
                if (count >= COMMIT_SIZE) {
                    try {
                        result = mContentResolver.applyBatch("com.android.email.provider",
                                newMailOps);
                        if(result == null){
                            Log.w(TAG, "applyBatch failed!!");
                            for(Message m: hangOnMessage){
                                m.save(mContext);
                            }
                        }
                    } catch (TransactionTooLargeException e) {
                        for(Message m: hangOnMessage){
                            saveEmailWhenTooLargeException(mContext, m);
                        }
                    } catch (RemoteException e) {
                        // Other failures fail the sync, so that the sync key does not pass the
                        // batch's messages.
                        throw new IOException("email batch failed: " + e);
                    } catch (OperationApplicationException e) {
                        throw new IOException("email batch failed: " + e);
                    } finally{
                        count = 0;
                        newMailOps.clear();
                        hangOnMessage.clear();
                    }
                }
            }
            if(count > 0 && !newMailOps.isEmpty()){
                try {
                    result = mContentResolver.applyBatch("com.android.email.provider",
                            newMailOps);
                    if(result == null){
                        Log.w(TAG, "applyBatch failed!!");
                        for(Message m: hangOnMessage){
                            m.save(mContext);
                        }
                    }
                } catch (TransactionTooLargeException e) {                    
                    for(Message m: hangOnMessage){
                        saveEmailWhenTooLargeException(mContext, m);
                    }
                } catch (RemoteException e) {
                    throw new IOException("email batch failed: " + e);
                } catch (OperationApplicationException e) {
                    throw new IOException("email batch failed: " + e);
                } catch (Exception e){
                    e.printStackTrace();
                } 
            }
        }
        
        /**
         * When a batch of operations is too large, save the message one by one.
         * @param context the context
         * @param localMessage the message to save
         * @return the uri of the saved message, or null
         */
        public Uri saveEmailWhenTooLargeException(Context context, EmailContent.Message localMessage){
            // A message without text, HTML, reply parts or attachments is written by save when
            // new, or by update otherwise; update counts as success only when exactly one row
            // changes.
            boolean doSave = !localMessage.isSaved();
            Uri result = null;
            // What we do here depends on whether there is body or attachment content
            if (localMessage.mText == null && localMessage.mHtml == null &&
                    localMessage.mTextReply == null && localMessage.mHtmlReply == null &&
                    (localMessage.mAttachments == null || localMessage.mAttachments.isEmpty())) {
                if (doSave) {
                    result = localMessage.save(context);
                } else {
                    int count = localMessage.update(context, localMessage.toContentValues());
                    if(count == 1)
                        result = localMessage.getUri();
                }
            } else {
                
                ArrayList<ContentProviderOperation> upatemailOps = new ArrayList<ContentProviderOperation>();
                    
                // The snippet is taken from the text when present, else from the HTML; text and
                // HTML are stored after the batch through Utils.updateBodyByDistributed.
                ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(localMessage.mBaseUri);
                if (localMessage.mText != null) {
                    localMessage.mSnippet = TextUtilities.makeSnippetFromPlainText(localMessage.mText);
                } else if (localMessage.mHtml != null) {
                    localMessage.mSnippet = TextUtilities.makeSnippetFromHtmlText(localMessage.mHtml);
                }
                upatemailOps.add(b.withValues(localMessage.toContentValues()).build());
                // Index of the message insert, 0 here; the attachment and Flags inserts take its
                // new id through withValueBackReference.
                int messageBackValue = upatemailOps.size() - 1;
                
                if(localMessage.mAttachments != null){
                    for (Attachment a : localMessage.mAttachments) {
                        upatemailOps.add(ContentProviderOperation
                                .newInsert(Attachment.CONTENT_URI)
                                .withValues(a.toContentValues())
                                .withValueBackReference("messageKey", messageBackValue)
                                .build());
                    }
                }
                
                if (localMessage.mMessageFlags != null) {
                    upatemailOps.add(ContentProviderOperation
                            .newInsert(EmailContent.Flags.CONTENT_URI)
                            .withValues(localMessage.mMessageFlags.toContentValues())
                            .withValueBackReference("message_id", messageBackValue)
                            .build());
                }
                
                // result is set only when doSave is true; a provider failure is swallowed and
                // leaves it null.
                try{
                    ContentProviderResult[] batchResult = context.getContentResolver()
                            .applyBatch("com.android.email.provider", upatemailOps);
                    
                    if(doSave){
                        // Results follow operation order: index 0 is the message and 1 to n the
                        // attachments. Each id is parsed from the second path segment of its URI.
                        result = batchResult[0].uri;
                        localMessage.mId = Long.parseLong(result.getPathSegments().get(1));
                        
                        if(localMessage.mAttachments != null){
                            int index = 1;
                            for (Attachment a : localMessage.mAttachments) {                            
                                result = batchResult[index++].uri;
                                if(result != null)
                                    a.mId = Long.parseLong(result.getPathSegments().get(1));
                                a.mMessageKey = localMessage.mId;
                            }
                        }

                        // Body text and HTML are stored against the new message id, so this
                        // happens only after the insert has produced that id.
                        if(localMessage.mText != null){
                            Utils.updateBodyByDistributed(context, localMessage.mId, localMessage.mText, "textContent");
                        }
                        
                        if(localMessage.mHtml != null){
                            Utils.updateBodyByDistributed(context, localMessage.mId, localMessage.mHtml, "htmlContent");
                        }
                        if (localMessage.mMessageFlags != null) {
                            localMessage.mMessageFlags.mMessageId = localMessage.mId;
                        }
                    }
                        
                }catch(RemoteException e){
                }catch(OperationApplicationException e){
                }
            }
            return result;
        }

        /**
         * Server replies to client Adds are handled as SMS replies.
         */
        @Override
        public void responseAdds(AddElement[] added) throws IOException {
            // The only items the mail adapter adds are SMS messages
            responseSMS(added);
        }

        /**
         * For each SMS add reply, a failure queues the local message named by the client id for
         * deletion in deletedEmails. A success stores the server id on that message, and these
         * updates go in one batch under the service's synchronizer. Client ids must be numeric or
         * Long.valueOf throws; batch failures are ignored.
         */
        private void responseSMS(AddElement[] added){
            if(added != null){
                final ContentResolver cr = mContext.getContentResolver();
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                for(AddElement add: added){
                    // Replies for other classes, or without a client id, are skipped in both
                    // branches.
                    StatusElement status = add.getStatus();
                    if(status != StatusElement.SUCCESS){
                       if(add.mClientId != null 
                               && add.mClass != null
                               && "SMS".equals(add.mClass.value())){
                          //failed.
                           String clientId = add.mClientId.value();
                           if(!TextUtils.isEmpty(clientId)){
                               deletedEmails.add(Long.valueOf(clientId));
                           }
                       }
                    }else{
                        if(add.mServerId != null 
                            && add.mClientId != null 
                            && add.mClass != null
                            && "SMS".equals(add.mClass.value())){
                            //success. store the server id.
                            String serverId = add.mServerId.value();
                            String clientId = add.mClientId.value();
                            if(!TextUtils.isEmpty(serverId) && !TextUtils.isEmpty(clientId)){
                                ContentValues cv = new ContentValues();
                                cv.put("syncServerId", serverId);

                                ops.add(ContentProviderOperation
                                    .newUpdate(ContentUris.withAppendedId(Message.CONTENT_URI, Long.valueOf(clientId)))
                                    .withValues(cv)
                                    .build());
                            }
                        }
                    }
                }
                synchronized (mService.getSynchronizer()) {                   
                  if(ops.size() > 0){
                      try {
                        cr.applyBatch("com.android.email.provider", ops);
                    } catch (RemoteException e) {
                    } catch (OperationApplicationException e) {
                    }
                  }
                }
            }
        }
        
        /**
         * Delete replies need no local work here.
         */
        @Override
        public void responseDeletes(DeleteElement[] deletes)
                throws IOException {
        }

        @Override
        public void responseSoftDeletes(SoftDeleteElement[] deletes) throws IOException {
        }

        @Override
        public void responseUpdates(ChangeElement[] changes) throws IOException {
            // A Change answered with OBJECT_NOT_FOUND queues the local message with that server id
            // for deletion; other statuses are ignored.
            if (changes != null) {
                for (ChangeElement change : changes) {
                    StatusElement status = change.getStatus();
                    if (status == StatusElement.OBJECT_NOT_FOUND && change.mServerId != null) {
                        String serverId = change.mServerId.value();
                        if (!TextUtils.isEmpty(serverId)) {
                            final ArrayList<Long> deletes = deletedEmails;
                            Cursor c = getServerIdCursor(serverId, MESSAGE_ID_SUBJECT_PROJECTION);
                            if (c != null) {
                                try {
                                    if (c.moveToFirst()) {
                                        deletes.add(c.getLong(MESSAGE_ID_SUBJECT_ID_COLUMN));
                                        Email.i(mContext, TAG, "object not found [" + serverId + "]");
                                    }
                                } finally {
                                    c.close();
                                }
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * A change reported by the server for a local message
         */
        class ServerChange {
            /**
             * id is the local message id, 0 when no local message matched. In commit, a null read
             * keeps flagRead, a null flag deletes the message's Flags rows, and a null flags keeps
             * the flags column.
             */
            final long id;
            final Boolean read;
            final EmailContent.Flags flag;
            final Integer flags;

            ServerChange(long _id, Boolean _read, EmailContent.Flags _flag, Integer _flags) {
                id = _id;
                read = _read;
                flag = _flag;
                flags = _flags;
            }
        }
    }
}
