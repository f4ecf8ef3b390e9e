/*
 * Drives a per-message smart-forward record through a sequence of IMAP steps, then cleans up after
 * it. loadMessageToImapServer creates or loads the SmartForwarding row for a message. It appends
 * the message to the server, first filling in missing attachment part ids when flag 0x20000 is
 * set, and records the returned UIDVALIDITY and UID. It then requests a GENURLAUTH token, saving
 * the numeric state after each step so a later call resumes where the last one stopped. The row is
 * kept in the shared mSmFwdDbHelper field, which deleteAppendedMessage reads, so that method needs
 * a prior load call for the same message. deleteFialedSmartforwardingMessages sweeps stored rows
 * in state 5, flags their appended messages deleted on the server and removes the rows.
 */
package com.android.email.mail.store.imap;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.android.email.mail.Store;
import com.android.email.mail.store.HuxImapFolder;
import com.android.email.mail.store.HuxImapStore;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.FetchProfile;
import com.android.emailcommon.mail.Flag;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.EmailContent;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Message;
import com.motorola.emailcommon.provider.SmartForwarding;
import com.motorola.huxemail.utilities.HuxEmailUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SmartForwardHelper {

    private static final String TAG = "SmartForwardHelper";

    /**
     * Entry for the message last handled by loadMessageToImapServer; null until that method runs,
     * and not reloaded by deleteAppendedMessage, which acts on whatever this holds.
     */
    public SmartForwarding mSmFwdDbHelper;

    final Context mContext;

    public SmartForwardHelper(Context context) {
        mContext = context;
    }

    /**
     * Runs the state machine for one message: state 0 appends and moves to 1, and state 1 requests
     * a GENURLAUTH token and moves to 2, or to 5 on failure. Both blocks are plain ifs, so a fresh
     * entry passes through APPEND and GENURLAUTH in one call, while an entry already at 2 or
     * higher makes no server call. With a null folder only the DB entry is created or loaded.
     * Failures surface as a MessagingException with code 2000.
     */
    public void loadMessageToImapServer(long messageId, HuxImapFolder checkFolderPresent,
            String intialUidValidity, String sender) throws MessagingException {
        String uidvalidity = "";
        String uid = "";
        // The body is dereferenced right away for its source key, so a body row must exist for
        // messageId.
        EmailContent.Body bd = EmailContent.Body.restoreBodyWithMessageId(mContext, messageId);
        Log.d(TAG, "inside loadMessageBackToImapServer() SF: messageId: " + messageId
                + " checkFolderPresent: " + checkFolderPresent + " sender: " + " intialUidValidity"
                + intialUidValidity + " sourseKey: " + bd.mSourceKey);
        // sf: check if a smart-forwarding entry is present in the DB
        mSmFwdDbHelper = SmartForwarding.restoreWithMessageKey(mContext, messageId);
        // create the entry (state 0) if there is none yet
        if (mSmFwdDbHelper == null) {
            // The new row starts at state 0 so the APPEND block below runs; the source key links
            // it to the message being forwarded.
            mSmFwdDbHelper = new SmartForwarding();
            mSmFwdDbHelper.mMessageKey = messageId;
            mSmFwdDbHelper.mMessageFwdState = 0;
            mSmFwdDbHelper.mSourceMessageKey = bd.mSourceKey;
            mContext.getContentResolver().insert(SmartForwarding.CONTENT_URI,
                    mSmFwdDbHelper.toContentValues());
            Log.d(TAG, "loadMessageBackToImapServer() SF: sm: " + mSmFwdDbHelper
                    + " mMessageKey: " + mSmFwdDbHelper.mMessageKey + " mMessageFwdState: "
                    + mSmFwdDbHelper.mMessageFwdState + " mSourceMessageKey: "
                    + mSmFwdDbHelper.mSourceMessageKey);
        }
        if (checkFolderPresent != null) {
            // APPEND command
            if (mSmFwdDbHelper.mMessageFwdState == 0) {
                try {
                    String uidvalidityanduid;
                    Log.d(TAG, "loadMessageBackToImapServer(): APPEND command");
                    Message lMessage = Message.restoreMessageWithId(mContext, messageId);
                    // with flag 0x20000 each attachment is forwarded by its own URL
                    if ((lMessage.mFlags & 0x20000) != 0) {
                        // Attachment URLs need each original attachment's part id, so missing
                        // locations are fetched from the server before appending.
                        getPartIdOfAttIfNotPresent(messageId, checkFolderPresent, lMessage,
                                bd.mSourceKey);
                        Log.d(TAG, "loadMessageBackToImapServer(): APPEND command - "
                                + "appendMessageToForward EACH AttAsUrl");
                        uidvalidityanduid = checkFolderPresent.appendMessageToForwardEachAttAsUrl(
                                mContext, messageId, intialUidValidity, sender);
                    } else {
                        Log.d(TAG, "loadMessageBackToImapServer(): APPEND command - "
                                + "appendMessageToForward FULL OriginalMsgAsUrl");
                        uidvalidityanduid = checkFolderPresent
                                .appendMessageToForwardFullOriginalMsgAsUrl(mContext, messageId,
                                        intialUidValidity, sender);
                    }
                    // An empty result thrown here is caught by the catch below and replaced with
                    // the generic APPEND failure; the entry stays at state 0 in the DB, so the
                    // next call tries the APPEND again.
                    if (uidvalidityanduid.isEmpty()) {
                        Log.e(TAG,
                                "loadMessageBackToImapServer(): Uidvalidity and Uid values are empty");
                        throw new MessagingException(2000,
                                "Uidvalidity and Uid values are emapty");
                    } else {
                        // Expects "uidvalidity:uid", e.g. "1234:56" gives sync key "1234" and
                        // server id 56.
                        StringTokenizer st = new StringTokenizer(uidvalidityanduid, ":");
                        if (st.hasMoreTokens()) {
                            uidvalidity = st.nextToken();
                            uid = st.nextToken();
                        }
                        // Persisting state 1 here means that if the GENURLAUTH block is never
                        // reached, the next call resumes at GENURLAUTH rather than appending the
                        // message again.
                        mSmFwdDbHelper.mMessageFwdState = 1;
                        mSmFwdDbHelper.mSyncKey = uidvalidity;
                        mSmFwdDbHelper.mSyncServerId = Long.parseLong(uid);
                        mContext.getContentResolver().update(
                                SmartForwarding.CONTENT_URI,
                                mSmFwdDbHelper.toContentValues(),
                                "messageKey=?",
                                new String[] {
                                    Long.toString(messageId)
                                });
                    }
                } catch (MessagingException me) {
                    Log.e(TAG, "loadMessageBackToImapServer(): APPEND command has failed "
                            + me.getMessage());
                    throw new MessagingException(2000,
                            "Unable to send APPEND command");
                }
            }//APPEND command
            // GENAUTHURL command
            if (mSmFwdDbHelper.mMessageFwdState == 1) {
                Log.d(TAG, "loadMessageBackToImapServer(): GENAUTHURL command");
                try {
                    checkFolderPresent.openImapConnection();
                    // Identifies the appended message by the UIDVALIDITY and UID saved by the
                    // APPEND step.
                    String genAuthToken = checkFolderPresent.sendGenurlauthCommand(mContext,
                            messageId, mSmFwdDbHelper.mSyncKey, mSmFwdDbHelper.mSyncServerId,
                            sender);
                    if (!genAuthToken.isEmpty()) {
                        mSmFwdDbHelper.mMessageFwdState = 2;
                        mSmFwdDbHelper.mGenurlAuthToken = genAuthToken;
                    } else {
                        Log.e(TAG,
                                "loadMessageBackToImapServer(): GENAUTHURL Token is empty");
                        mSmFwdDbHelper.mMessageFwdState = 5;
                        throw new MessagingException(2000,
                                "GENAUTHURL Token is empty");
                    }
                } catch (MessagingException me) {
                    // Any failure, including the empty-token case thrown just above, ends in state
                    // 5, which deleteFialedSmartforwardingMessages later picks up for cleanup.
                    mSmFwdDbHelper.mMessageFwdState = 5;
                    Log.e(TAG, "loadMessageBackToImapServer(): GENAUTHURL command has failed");
                    throw new MessagingException(2000,
                            "GENAUTHURL command has failed");
                } finally {
                    Log.d(TAG,
                            "loadMessageBackToImapServer(): GENAUTHURL: Finally update the DB");
                    // Runs on success and failure alike, so the DB gets whichever state the block
                    // reached: 2 with its token, or 5.
                    mContext.getContentResolver().update(
                            SmartForwarding.CONTENT_URI,
                            mSmFwdDbHelper.toContentValues(),
                            "messageKey=?",
                            new String[] {
                                Long.toString(messageId)
                            });
                }
            }//GENAUTHURL command
        }
    }

    /**
     * Removes the appended copy from the server and its entry from the DB, but only when the
     * in-memory entry from the last loadMessageToImapServer call is in state 3. The field must
     * already be set, and messageId should match that entry.
     */
    public void deleteAppendedMessage(long messageId, HuxImapFolder folder)
            throws MessagingException {

        if (mSmFwdDbHelper.mMessageFwdState == 3) {
            // DELETE message
            try {
                Log.d(TAG,
                        "deleteAppendedMessage(): UID STORE command to delete the appended message");
                folder.open(Folder.OpenMode.READ_WRITE);
                // Addresses the appended message by the UID saved from the APPEND response;
                // setting DELETED and then expunging removes it from the folder.
                com.android.emailcommon.mail.Message msgRef = folder.createMessage(String
                        .valueOf(mSmFwdDbHelper.mSyncServerId));
                msgRef.setFlag(Flag.DELETED, true);
                folder.expunge();
                mContext.getContentResolver().delete(
                        SmartForwarding.CONTENT_URI,
                        "messageKey=?",
                        new String[] {
                            Long.toString(messageId)
                        });
            } catch (MessagingException me) {
                Log.e(TAG, "deleteAppendedMessage(): UID STORE command has failed");
                // On failure the entry is marked 5, so the sweep in
                // deleteFialedSmartforwardingMessages can try the server deletion again.
                mSmFwdDbHelper.mMessageFwdState = 5;
                mContext.getContentResolver().update(
                        SmartForwarding.CONTENT_URI,
                        mSmFwdDbHelper.toContentValues(),
                        "messageKey=?",
                        new String[] {
                            Long.toString(messageId)
                        });
                throw new MessagingException(2000,
                        "UID STORE command has failed");
            }// DELETE message
        }
    }

    @SuppressWarnings("unused")
    private void preventAppendedMessageDisplay(long messageId) {
        Log.d(TAG, "preventAppendedMessageDisplay(): messageId: " + messageId);
        ContentValues cv = new ContentValues();
        Uri uri = ContentUris.withAppendedId(Message.CONTENT_URI, messageId);
        cv.put("flagLoaded", Integer.valueOf(3));
        cv.put("flagRead", Boolean.valueOf(true));
        mContext.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Fills the location column of attachments for both the forwarding message and the original.
     * It fetches only the MIME structure of the original message from the server, then matches
     * each server attachment part to local rows. Does nothing if localMessage is null or every
     * original attachment already has a location.
     */
    private void getPartIdOfAttIfNotPresent(long messageId, HuxImapFolder remoteFolder,
            Message localMessage, long origMsgKey) throws MessagingException {
        Log.d(TAG, "getPartIdOfAttIfNotPresent(): messageId: " + messageId
                + "messageSourceKey: " + origMsgKey);
        if (localMessage != null) {
            EmailContent.Body.restoreBodyWithMessageId(mContext, messageId);
            // One missing location is enough to refetch the structure and update every matching
            // attachment, not just the one lacking it.
            if (isLocationNotPresent(origMsgKey) == true) {
                Log.d(TAG, "getPartIdOfAttIfNotPresent(): Part-id NOT present ");
                Message originalMsg = Message.restoreMessageWithId(mContext, origMsgKey);
                // The original message's stored server id is used to address it in the remote
                // folder.
                com.android.emailcommon.mail.Message remoteMessage = remoteFolder
                        .createMessage(originalMsg.mServerId);
                remoteFolder.open(Folder.OpenMode.READ_WRITE);
                FetchProfile fp = new FetchProfile();
                // STRUCTURE supplies the part headers read below: content type, disposition,
                // content id and the part-id header.
                fp.add(FetchProfile.Item.STRUCTURE);
                remoteFolder.fetch(new com.android.emailcommon.mail.Message[] {
                    remoteMessage
                }, fp, null);

                final ArrayList<Part> viewables = new ArrayList<Part>();
                final ArrayList<Part> attachments = new ArrayList<Part>();
                MimeUtility.collectParts(remoteMessage, viewables, attachments);
                for (Part attPart : attachments) {
                    EmailContent.Attachment localAttachment = new EmailContent.Attachment();
                    String contentType = MimeUtility.unfoldAndDecode(attPart.getContentType());
                    // A part whose Content-Type has no name parameter takes its name from the
                    // disposition's filename parameter; if both are missing the name stays null,
                    // which matches rows whose file name is null or empty.
                    String name = MimeUtility.getHeaderParameter(contentType, "name");
                    if (name == null) {
                        String contentDisposition = MimeUtility.unfoldAndDecode(attPart
                                .getDisposition());
                        name = MimeUtility.getHeaderParameter(contentDisposition, "filename");
                    }
                    // Size defaults to 0 when the disposition or its size parameter is absent;
                    // matching below does not use it.
                    long size = 0;
                    String s = attPart.getDisposition();
                    if (s != null) {
                        String sizeParam = MimeUtility.getHeaderParameter(s, "size");
                        if (sizeParam != null) {
                            size = Long.parseLong(sizeParam);
                        }
                    }
                    localAttachment.mFileName = name;
                    localAttachment.mMimeType = attPart.getMimeType();
                    localAttachment.mSize = size;
                    localAttachment.mContentId = attPart.getContentId();
                    // Both the message being forwarded and the original get the same part id,
                    // since each has its own attachment rows.
                    searchAndUpdate(attPart, localAttachment, messageId);
                    searchAndUpdate(attPart, localAttachment, origMsgKey);
                }
            }// If Locations not present
        }
    }

    /**
     * Returns true as soon as one attachment of the original message has a null or empty location;
     * a message with no attachments gives false.
     */
    private boolean isLocationNotPresent(long origMsgKey) {
        Log.d(TAG, "isLocationNotPresent(): messageSourceKey: " + origMsgKey);
        boolean isLocationNull = false;
        EmailContent.Attachment[] lAtts = EmailContent.Attachment
                .restoreAttachmentsWithMessageId(mContext, origMsgKey);
        for (EmailContent.Attachment lAtt : lAtts) {
            if (lAtt.mLocation == null || lAtt.mLocation.isEmpty()) {
                isLocationNull = true;
                break;
            }
        }
        return isLocationNull;
    }

    /**
     * Finds the first attachment row of messageId whose file name, MIME type and content id equal
     * the server part's, with null and empty counted equal. It stores that row's id in
     * localAttachment and writes the part's part id to the row's location column. No match leaves
     * the DB untouched; a match without the part-id header throws.
     */
    private void searchAndUpdate(Part attPart, EmailContent.Attachment localAttachment,
            long messageId) throws MessagingException {
        Log.d(TAG, "inside searchAndUpdate()");
        boolean attachmentFoundInDb = false;
        Uri attachmentListUri = ContentUris.withAppendedId(
                EmailContent.Attachment.MESSAGE_ID_URI, messageId);

        Cursor attachmentsCursor = mContext.getContentResolver().query(attachmentListUri,
                EmailContent.Attachment.CONTENT_PROJECTION, null, null, null);
        // find an attachment that matches this one from the server
        try {
            while (attachmentsCursor.moveToNext()) {
                EmailContent.Attachment dbAttachment = new EmailContent.Attachment();
                dbAttachment.restore(attachmentsCursor);

                if (stringNotEqual(dbAttachment.mFileName, localAttachment.mFileName)
                        || stringNotEqual(dbAttachment.mMimeType, localAttachment.mMimeType)
                        || stringNotEqual(dbAttachment.mContentId, localAttachment.mContentId)) {
                    continue;
                }
                attachmentFoundInDb = true;
                // The row id is written into the shared localAttachment, so the second call for
                // the other message overwrites it; each update uses the id found in its own call.
                localAttachment.mId = dbAttachment.mId;
                break;
            }
        } finally {
            attachmentsCursor.close();
        }

        Log.d(TAG, "searchAndUpdate(): attachmentFoundInDb: " + attachmentFoundInDb);
        if (attachmentFoundInDb) {
            //set location information
            final String partId;
            // Only the first value of the header is used as the part id.
            String[] headerArray = attPart.getHeader("X-Android-Attachment-StoreData");
            if (headerArray != null) {
                partId = headerArray[0];
            } else {
                partId = null;
            }
            if (partId != null) {
                localAttachment.mLocation = partId;
                Log.d(TAG, "searchAndUpdate(): localAttachment.mId: " + localAttachment.mId
                        + " localAttachment.mLocation: " + localAttachment.mLocation);
                ContentValues cv = new ContentValues();
                cv.put("location", partId);
                Uri attachmentUri = ContentUris.withAppendedId(EmailContent.Attachment.CONTENT_URI,
                        localAttachment.mId);
                mContext.getContentResolver().update(attachmentUri, cv, null, null);
            } else {
                throw new MessagingException(2000,
                        "Part-id is NULL or Empty");
            }
        }
    }

    /**
     * Treats null and empty as the same string: (null, "") gives false, (null, "a") gives true,
     * and (null, null) gives false.
     */
    private static boolean stringNotEqual(String a, String b) {
        return (a != null || b != null)
                && (a == null ? "" : a).equals(b == null ? "" : b) == false;
    }

    /**
     * The query has no selection, so every SmartForwarding row is scanned while server calls go to
     * this account's store. Each row in state 5 has its appended message flagged deleted and its
     * row removed; one expunge and close follow only if something was flagged.
     */
    public void deleteFialedSmartforwardingMessages(Account account) throws MessagingException {
        Log.d(TAG, "deleteFialedSmartforwardingMessages(): account: " + account);
        boolean hasbeendeleated = false;
        Cursor c = mContext.getContentResolver().query(SmartForwarding.CONTENT_URI,
                SmartForwarding.CONTENT_PROJECTION, null, null, null);
        if (c != null) {
            HuxImapStore remoteStore = null;
            HuxImapFolder remoteFolder = null;
            // Tracks whether the cursor is passed on to the loop below; if the store lookup throws
            // or returns null, the finally block closes it here instead.
            boolean cursorHandedOff = false;
            try {
                remoteStore = (HuxImapStore) Store.getInstance(account, mContext);
                if (remoteStore != null) {
                    remoteFolder = (HuxImapFolder) remoteStore
                            .getFolder(HuxEmailUtils.getLogicalName(null));
                    cursorHandedOff = true;
                }
            } finally {
                if (!cursorHandedOff) {
                    c.close();
                }
            }
            if (remoteStore != null) {
                try {
                    int count = c.getCount();
                    Log.d(TAG, "deleteFialedSmartforwardingMessages(): count: " + count
                            + " remoteFolder: " + remoteFolder);
                    // With no rows the method returns at once; the finally below still closes the
                    // cursor.
                    if (count < 1) {
                        return;
                    }
                    while (c.moveToNext()) {
                        // Column 1 of the projection is read as the message key, and the entry is
                        // restored again by that key to get its state and UID.
                        long messageId = c.getLong(1);
                        SmartForwarding smFwdDbHelper = SmartForwarding.restoreWithMessageKey(
                                mContext, messageId);
                        // state 5: a failed smart-forwarding entry
                        if (smFwdDbHelper.mMessageFwdState == 5) {
                            remoteFolder.open(Folder.OpenMode.READ_WRITE);
                            Log.d(TAG,
                                    "deleteFialedSmartforwardingMessages(): smFwdDbHelper.mSyncServerId: "
                                            + smFwdDbHelper.mSyncServerId + " messageId: "
                                            + messageId);
                            com.android.emailcommon.mail.Message msgRef = remoteFolder
                                    .createMessage(String.valueOf(smFwdDbHelper.mSyncServerId));
                            // Only flags DELETED; the actual removal waits for the single expunge
                            // after the loop, while the DB row is deleted right away.
                            msgRef.setFlag(Flag.DELETED, true);

                            mContext.getContentResolver()
                                    .delete(
                                            SmartForwarding.CONTENT_URI,
                                            "messageKey=?",
                                            new String[] {
                                                Long.toString(smFwdDbHelper.mMessageKey)
                                            });
                            hasbeendeleated = true;
                        }
                    }
                    // count > 0 always holds here because of the early return, so hasbeendeleated
                    // alone decides whether to expunge.
                    if (count > 0 && hasbeendeleated) {
                        Log.d(TAG, "deleteFialedSmartforwardingMessages(): expunge");
                        remoteFolder.expunge();
                        remoteFolder.close();
                    }
                } catch (MessagingException me) {
                    Log.e(TAG, "deleteFialedSmartforwardingMessages() Unable to delete message: "
                            + me.getLocalizedMessage());
                    // The underlying error is logged and replaced by a generic code-2000
                    // MessagingException.
                    throw new MessagingException(2000,
                            "Unable to delete message");
                } finally {
                    c.close();
                }
            }
        }

    }
}
