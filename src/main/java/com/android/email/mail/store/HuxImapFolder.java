/*
 * Adds server-side change tracking and smart forwarding to an IMAP folder. For the change-tracking
 * path, setupForQresync stores the Mailbox and arms the request. Then getSelectCommand sends
 * ENABLE QRESYNC CONDSTORE and, when the cached UIDVALIDITY, HIGHESTMODSEQ and local UID list are
 * all present, builds a QRESYNC SELECT. handleSelectResponses keeps that reply in
 * mQresyncSelectResponse, so getMessages, getFetchResponse and getVanishedUids can read it without
 * a FETCH round trip, and close clears it again. The smart-forward methods APPEND a message with
 * CATENATE, writing parts on each continuation request, and return "uidvalidity:uid" from
 * APPENDUID; sendGenurlauthCommand then fetches an access token, and markMessage sets flags on the
 * original or forwarded copy.
 */
package com.android.email.mail.store;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.android.email.HuxControllerHelper;
import com.android.email.mail.store.imap.ImapList;
import com.android.email.mail.store.imap.ImapQresyncSelectResponse;
import com.android.email.mail.store.imap.ImapResponse;
import com.android.email.mail.store.imap.SmartForwardHelper;
import com.android.email.mail.store.imap.SmartForwardMakeMessage;
import com.android.email.mail.transport.CountingOutputStream;
import com.android.email.mail.transport.EOLConvertingOutputStream;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.motorola.email.utils.HuxUtils;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Mailbox;
import com.motorola.huxemail.utilities.HuxEmailUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;

public class HuxImapFolder extends ImapFolder
{
    private static final String TAG = "HuxImapFolder";

    private static final String DEFAULT_HIGHESTMODSEQ = "1";

    /**
     * Parsed SELECT reply from the last QRESYNC select; read by getMessages, getFetchResponse and
     * getVanishedUids, and non-null only between such a select and clearQresyncData.
     */
    private ImapQresyncSelectResponse mQresyncSelectResponse;
    /**
     * Index of the last cached FETCH response handed out; -1 means none yet, so the first
     * getFetchResponse call pre-increments to 0.
     */
    private int mFetchResponseIndex = -1;
    /**
     * Set on every sendFetchCommand call, so getFetchResponse follows the source chosen by the
     * most recent fetch: cached SELECT responses when true, the live connection when false.
     */
    private boolean mIsQresyncSelectFlow;
    /**
     * True only when the last SELECT actually carried QRESYNC parameters; getSelectCommand resets
     * it first, so any failed precondition leaves it false.
     */
    private boolean mIsQresync;
    /**
     * Request flag set by setupForQresync; getSelectCommand only tries ENABLE and a QRESYNC SELECT
     * when it is true.
     */
    private boolean mIsSetForQresync = false;

    HuxImapFolder(final HuxImapStore store, final String name) {
        super(store, name);
    }

    @Override
    public Message createMessage(String uid) {
        // Messages made here and in the QRESYNC branch of getMessages share the same
        // HuxImapMessage type, so callers see one message class either way.
        return new HuxImapStore.HuxImapMessage(uid, this);
    }

    @Override
    public void close(boolean expunge) {
        super.close(expunge);
        // Clearing after the superclass close stops a reused folder object from serving stale
        // cached responses or an old Mailbox on its next open; it only acts when the last select
        // was QRESYNC.
        clearQresyncData();
    }

    @Override
    public void close() {
        super.close();
        clearQresyncData();
    }

    /**
     * Need to clear QRESYNC stuff every time we are not sure
     * that we are going to sync with QRESYNC every Folder Object has
     * cached ImapQresyncSelectResponse and Mailbox Object for that we
     * need to clear those cached objects otherwise those would be used
     * in next sync every time it is set to new Mailbox Object specially
     * in case of LoadMore
     *
     * @param mailbox
     * @param isLoadMore
     */
    public void setupForQresync(Mailbox mailbox, boolean isLoadMore)
    {
        Log.d(TAG, "in setupForQresync(), isLoadMore = " + isLoadMore + ", mailbox = " + mailbox);
        // The mailbox is kept even for load-more, because getUidValidity, getHighestModSeq and
        // getKnownUids all read from it.
        mMailbox = mailbox;

        // A null mailbox or a load-more request disables QRESYNC; for example, isLoadMore = true
        // with a valid mailbox still leads to a plain SELECT.
        if (mMailbox == null || isLoadMore) {
            mIsSetForQresync = false;
        } else {
            mIsSetForQresync = true;
        }

        // Resets the cached-fetch cursor so the next QRESYNC fetch starts again at the first FETCH
        // response of the new SELECT.
        mFetchResponseIndex = -1;
    }

    public Mailbox getMailbox() {
        return mMailbox;
    }

    /**
     * Does nothing unless the last select was QRESYNC, so after a plain SELECT the stored mailbox
     * and the mIsSetForQresync request survive a close.
     */
    private void clearQresyncData() {
        if (mIsQresync) {
            mIsQresync = false;
            if (mQresyncSelectResponse != null) {
                mQresyncSelectResponse.clear();
            }
            mQresyncSelectResponse = null;
            mMailbox = null;
            mIsSetForQresync = false;
            mFetchResponseIndex = -1;
        }
    }

    @Override
    protected void handleSelectResponses(List<ImapResponse> responses) throws MessagingException {
        // The superclass handles the standard SELECT data first; the QRESYNC extras are layered on
        // afterwards and only when a QRESYNC SELECT was sent.
        super.handleSelectResponses(responses);
        if (mIsQresync) {
            try {
                // The responses are needed after this call, during getMessages and the fetch
                // steps, so the connection is told to keep them before they are wrapped.
                mConnection.keepResponses();
                mQresyncSelectResponse = new ImapQresyncSelectResponse(responses);
            } catch (OutOfMemoryError e) {
                // If wrapping runs out of memory, clearQresyncData resets mIsQresync, so
                // getMessages and sendFetchCommand fall back to the normal FETCH path.
                clearQresyncData();
            }
        }
    }

    // 1. mSyncKey <=> UIDVALIDITY
    // 2. Cache UIDVALIDITY to mMailbox
    public void setSyncKey(Mailbox mailbox) {
        // Returns without effect when there is no mailbox or no UIDVALIDITY has been read from the
        // server into mSyncKey.
        if (mailbox == null || TextUtils.isEmpty(mSyncKey)) {
            return;
        }
        // The test reads getUidValidity, which looks at the stored mMailbox and not at the
        // argument. For example, a cached key "100" against a server value "200" stores "200" and
        // drops the QRESYNC state, because the old HIGHESTMODSEQ and UIDs belong to the old
        // UIDVALIDITY.
        if (TextUtils.isEmpty(getUidValidity()) || !mSyncKey.equals(mailbox.mSyncKey)) {
            mailbox.mSyncKey = mSyncKey;
            HuxEmailUtils.updateMailboxStringColumn(
                    mStore.getContext(), mStore.getAccountId(), mailbox.mType,
                    "syncKey", mSyncKey);
            // Different UIDVALIDITY, lets' do the full sync
            clearQresyncData();
        }
    }

    @Override
    protected String getSelectCommand() throws AuthenticationFailedException {
        Log.d(TAG, "in getSelectCommand()");
        // Reset first, so every return path that does not build a QRESYNC command leaves the
        // folder in plain mode.
        mIsQresync = false;
        if (mIsSetForQresync) {
            boolean isQresyncEnabled = false;
            try {
                // QRESYNC must be enabled on the connection before a SELECT may carry it; success
                // is detected as a tagged OK among the responses.
                List<ImapResponse> responses = mConnection.executeSimpleCommand("ENABLE QRESYNC CONDSTORE");
                for(ImapResponse response : responses) {
                    if(response.isTagged()) {
                        if(response.isOk()) {
                            isQresyncEnabled = true;
                        }
                    }
                }

            } catch (AuthenticationFailedException e) {
                Log.d(TAG, "AuthenticationFailedException: " + e);
                throw e;
            } catch (MessagingException e) {
                Log.d(TAG, "MessagingException : " + e);
            } catch (IOException e) {
                Log.d(TAG, "IOException : " + e);
            }

            if(isQresyncEnabled){
                String hms = getHighestModSeq();
                String uidvalidity = getUidValidity();
                String known_uids = getKnownUids();
                Log.d(TAG, " HMS = " + hms + ", UIDVALIDITY = " + uidvalidity +
                        ", known uids = " + known_uids);
                // All three cached values are required. For example, a mailbox with no local
                // messages gives an empty UID list and falls through to the plain SELECT below.
                if (!TextUtils.isEmpty(uidvalidity) && !TextUtils.isEmpty(hms)
                        && !TextUtils.isEmpty(known_uids)) {
                    mIsQresync = true;
                    // Builds SELECT "<encoded name>" (QRESYNC (<uidvalidity> <highestmodseq>
                    // <known uids>)), using the UID list text exactly as joinUids produced it.
                    return String.format("SELECT \"%s\" " + "(QRESYNC (" + uidvalidity + " "
                                    + hms + " " + known_uids + "))",
                            ImapStore.encodeFolderName(HuxUtils.getLogicalName(mName),
                                mStore.mPathPrefix));
                }
            }
        }
        // Plain SELECT, used when QRESYNC was not requested, ENABLE failed or a cached value is
        // missing.
        return String.format("SELECT \"%s\"",
                ImapStore.encodeFolderName(HuxUtils.getLogicalName(mName),
                    mStore.mPathPrefix));
    }

    @Override
    public Message[] getMessages(int start, int end, Folder.MessageRetrievalListener listener) throws MessagingException {
        Message[] messages;
        // In QRESYNC mode start, end and listener are ignored; the result is one message per UID
        // found in the FETCH responses of the SELECT reply.
        if (mIsQresync) {
            String[] uids = mQresyncSelectResponse.getUidsFromFetch();
            ArrayList<Message> uidMessages = new ArrayList<Message>();
            for (String uid : uids) {
                uidMessages.add(new HuxImapStore.HuxImapMessage(uid, this));
            }
            messages = new Message[uidMessages.size()];
            messages = uidMessages.toArray(messages);
        } else {
            // Normal path: the superclass fetches messages by the given range.
            messages = super.getMessages(start, end, listener);
        }

        return messages;
    }

    @Override
    protected ImapResponse getFetchResponse()
            throws IOException, MessagingException {
        ImapResponse fetchResponse;
        if (!mIsQresyncSelectFlow) {
            fetchResponse = super.getFetchResponse();
        } else {
            // Pre-increments, so the first call after a reset to -1 returns the cached response at
            // index 0, the next call index 1, and so on.
            mFetchResponseIndex++;
            fetchResponse = mQresyncSelectResponse.getFetchResponse(mFetchResponseIndex);
        }
        return fetchResponse;
    }

    @Override
    protected void sendFetchCommand(Message[] messages, LinkedHashSet<String> fetchFields)
            throws MessagingException, IOException {
        Log.d(TAG, "in sendFetchCommand(): fetch fields = " + fetchFields);
        // The FETCH is skipped only in QRESYNC mode and only when the fields are limited to FLAGS
        // and UID. For example, {UID, FLAGS} is served from the SELECT reply, while {UID, FLAGS,
        // BODY} sends a real FETCH.
        if (mIsQresync && !fetchFieldsContainsNonFlagField(fetchFields)) {
            mIsQresyncSelectFlow = true;
            Log.d(TAG, "no FETCH command, taking from SELECT responses");
        } else {
            // Cleared on this path so getFetchResponse reads from the connection for this fetch.
            mIsQresyncSelectFlow = false;
            super.sendFetchCommand(messages, fetchFields);
        }
    }

    private boolean fetchFieldsContainsNonFlagField(LinkedHashSet<String> fetchFields) {
        for (String field : fetchFields) {
            Log.d(TAG, "in fetchFieldsContainsNonFlagField(), field = " + field);
            // Any field other than FLAGS or UID means the SELECT reply cannot supply the data; an
            // empty set returns false.
            if (!(field.equals("FLAGS") || field.equals("UID"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method is to retrieve UID's from local DB for performing qresync
     *
     * @return String of Known UID's
     */
    private String getKnownUids() {
        String s = null;

        // A null mailbox yields null, which makes getSelectCommand fall back to a plain SELECT.
        if (mMailbox == null) {
            Log.d(TAG, "in getKnownUids(), mMailbox = " + mMailbox);
        } else {
            Cursor localUidCursor;
            // 6 is the trash mailbox type
            if (mMailbox.mType != 6) {
                // For non-trash types the UID list comes from the unified-inbox query; only the
                // trash type uses the trash query.
                localUidCursor = HuxControllerHelper.getUnifiedInboxMessagesUid(mStore.getContext());
            } else {
                localUidCursor = HuxControllerHelper.getTrashMessagesUid(mStore.getContext());
            }
            // A null cursor leaves the result null; otherwise the UIDs are read, the cursor is
            // closed, and the list is joined into command text.
            if (localUidCursor != null) {
                ArrayList<String> localUidArray = HuxEmailUtils.getUidsFromCursor(localUidCursor);
                localUidCursor.close();
                s = HuxEmailUtils.joinUids(localUidArray);
            }
        }
        return s;
    }

    /**
     * This method is to retrieve UIDVALIDITY from local DB for performing qresync
     *
     * @return String of UIDVALIDITY
     */
    private String getUidValidity() {
        String uidval = null;
        if (mMailbox != null) {
            // mSyncKey on the mailbox holds the UIDVALIDITY that setSyncKey copied from the
            // server.
            uidval = mMailbox.mSyncKey;
        }
        Log.d(TAG, "in getUidValidity(), UIDVALIDITY = " + uidval);
        return uidval;
    }

    /**
     * This method is to retrieve HIGHESTMODSEQ form local DB for performing qresync
     *
     * @return String of HIGHESTMDSEQ
     */
    private String getHighestModSeq() {
        String highestModSeq = null;
        if (mMailbox != null) {
            // Value last saved by setHighestModSeq; null or empty blocks a QRESYNC SELECT.
            highestModSeq = mMailbox.mHighestModSeq;
        }
        Log.d(TAG, "in getHighestModSeq(), HIGHESTMODSEQ = " + highestModSeq);
        return highestModSeq;
    }

    /**
     * This methos is to store HIGHSTMODSEQ in local DB for QRESYNC retrievals
     */
    public void setHighestModSeq() {
        Log.d(TAG, "in setHighestModSeq()");
        // Writes only when the server gave a value that differs from the cached one. For example,
        // cached "4000" and server "4100" updates both the object and the database column, while
        // equal values cause no write.
        if (mMailbox != null && mHighestModSeq != null && !TextUtils.equals(mHighestModSeq, mMailbox.mHighestModSeq)) {
            mMailbox.mHighestModSeq = mHighestModSeq;
            HuxEmailUtils.updateMailboxStringColumn(
                    mStore.getContext(), mStore.getAccountId(), mMailbox.mType,
                    "motorola_highestModSeq", mHighestModSeq);
            Log.d(TAG, "HIGHESTMODSEQ saved to DB is: " + mHighestModSeq);
        }
    }

    /**
     * This method is used to check the different fetchResponse for Qresync and normal one
     *
     * @return boolean value
     */
    public boolean isQresync() {
        // Callers use this to choose between QRESYNC results, such as vanished UIDs, and the
        // normal sync handling.
        return mIsQresync;
    }

    public String[] getVanishedUids() {
        // Reads the cached SELECT reply, so it is only usable after a QRESYNC select and before
        // clearQresyncData or close.
        String[] vanished_uids = mQresyncSelectResponse.getVanishedUids();
        Log.d(TAG, "in getVanishedUids(), uids = " + vanished_uids);
        return vanished_uids;
    }
    // Imap SMART FORWARDING IMPLEMENTATMATION FROM HERE

    /**
     * This function for the full message Url Atachment
     *
     * @param context
     * @param messageKey
     * @param folderForApppendUidValidity
     * @param queueIdMailBox
     * @return
     * @throws com.android.emailcommon.mail.MessagingException
     */
    public String appendMessageToForwardFullOriginalMsgAsUrl(Context context, long messageKey,
            String folderForApppendUidValidity, String queueIdMailBox)
            throws MessagingException {
        Log.d(TAG, "inside appendMessagesForwardFullMsgAsUrl(): messageId: " + messageKey);
        // A null context falls back to the store's context.
        if (context == null) {
            context = mStore.getContext();
        }

        // -1 is treated as "no message"; it is rejected before any command is sent.
        if (messageKey == -1) {
            throw new MessagingException(2000,
                    "Message Id not Present");
        }

        SmartForwardMakeMessage sfMakeMassage = new SmartForwardMakeMessage();
        // True makes the text part reference the whole original message by URL rather than each
        // attachment.
        sfMakeMassage.mSendFullMessage = true;

        String messageDBUid = "";
        String remoteUid = "";
        String responseText = "";
        String newUidvalidityAndUid = "";

        try {
            EmailContent.Body bodyAppend = EmailContent.Body.
                    restoreBodyWithMessageId(context, messageKey);
            Log.v(TAG, "appendMessagesForwardFullMsgAsUrl(): mSourceKey: " + bodyAppend.mSourceKey);

            // The body's source key points at the original message being forwarded; without it no
            // URL to the original can be formed.
            if (bodyAppend.mSourceKey == -1) {
                throw new MessagingException(2000,
                        "Source Message key not Present");
            }

            com.motorola.emailcommon.provider.Message msg = com.motorola.emailcommon.provider.Message.
                    restoreMessageWithId(context, bodyAppend.mSourceKey);
            if (msg != null) {
                // The server id of the original goes into the URL written later; it stays empty
                // when the original row cannot be restored.
                messageDBUid = msg.mServerId;
            }

            String mailboxServerId = queueIdMailBox;
            long msgCount;

            Account account = Account.restoreAccountWithId(context, mStore.getAccountId());
            sfMakeMassage.setMessageParts(context, account, messageKey);
            // The literal size is found by a dry run of the same parts into a counting stream, so
            // the {n} announced below matches the bytes written on the first continuation.
            msgCount = getLiteralMsgCount(sfMakeMassage, messageKey);

            Log.v(TAG, "appendMessagesForwardFullMsgAsUrl(): MessageCount: " + msgCount);

            int responceCount = 0;

            Log.d(TAG, "appendMessagesForwardFullMsgAsUrl(): Sending APPEND command with CATENATE parameter");
            // For example, a 1234-byte text part gives "TEXT {1234}", and the server answers with
            // a continuation request before accepting those bytes.
            String TextString = String.format("TEXT {%d}", msgCount);

            // The CATENATE list is left open here; endOfCatenateCommand later writes the closing
            // ")" and the line end.
            mConnection.sendCommand(String.format("APPEND \"%s\"", mailboxServerId)+ " CATENATE (" + TextString, false);

            ImapResponse response;
            // The first continuation request receives the message text,
            // the next one the closing boundary.
            do {
                // Reads until the tagged completion; untagged data seen on the way is passed to
                // handleUntaggedResponse.
                response = mConnection.readResponse();
                Log.e(TAG, "appendMessagesForwardFullMsgAsUrl(): response" + response);

                if (response.isContinuationRequest()) {            // Add data to the append.
                    EOLConvertingOutputStream eolOut = new EOLConvertingOutputStream(
                            mConnection.mTransport.getOutputStream());
                    // First continuation: the message text, with the original's mailbox name and
                    // the given UIDVALIDITY written into its URL.
                    if (responceCount == 0) {
                        // Mailbox Name of Original mesg through Mailbox.getMailboxForMessageId
                        Mailbox orgMsgMailbox = Mailbox.getMailboxForMessageId(context, bodyAppend.mSourceKey);
                        String orgMailboxServerId = orgMsgMailbox.mServerId;
                        Log.d(TAG, "appendMessagesForwardFullMsgAsUrl(): " +
                                "orgMailboxServerId: " + orgMailboxServerId +
                                " intialUidValidity: " + folderForApppendUidValidity);
                        orgMailboxServerId = HuxUtils.getLogicalName(orgMailboxServerId);
                        sfMakeMassage.writeMessage(messageKey, eolOut, messageDBUid,
                                orgMailboxServerId, folderForApppendUidValidity);
                        // With no URL value nothing more follows the text, so the command is
                        // closed right away and the server's next reply is the tagged result.
                        if (sfMakeMassage.mUrlValue.isEmpty()) {
                            endOfCatenateCommand(eolOut);
                        }
                        Log.d(TAG, "appendMessagesForwardFullMsgAsUrl(): Response of the APPEND command"
                                + response);
                        responceCount++;
                    } else if (response.isContinuationRequest()) {
                        // Any later continuation gets the closing multipart boundary, after which
                        // the command is ended.
                        sfMakeMassage.countOrWriteBoundary(true,
                                sfMakeMassage.getBaseMultipartBoundary(), true, eolOut);
                        Log.d(TAG, "appendMessagesForwardFullMsgAsUrl(): End of writting");
                        endOfCatenateCommand(eolOut);
                    } else if (!response.isTagged()) {
                        Log.d(TAG, "appendMessagesForwardFullMsgAsUrl(): response: " + response);
                        handleUntaggedResponse(response);
                    }
                } else if (!response.isTagged()) {
                    handleUntaggedResponse(response);
                }
            } while (!response.isTagged());
            // Parse the response, e.g. OK [APPENDUID <uidvalidity> <uid>]
            ImapList appendList = response.getListOrEmpty(1);
            // A code with at least three items that starts with APPENDUID is parsed; for the
            // example above the result is "38505:3955".
            if (appendList.size() >= 3 && appendList.is(0, "APPENDUID")) {
                newUidvalidityAndUid = parseAppendMessageSF(newUidvalidityAndUid,
                        appendList, remoteUid);
            } else {
                Log.e(TAG, "appendMessagesForwardFullMsgAsUrl() Failure Response: " +
                        "response.isNo()" + response.isNo() + " response.isBad(): "
                        + response.isBad());
                // Without APPENDUID the server's status text becomes the error message.
                responseText = response.getStatusResponseTextOrEmpty().getString();
                throw new MessagingException(2000,
                        responseText);
            }
        } catch (IOException ioe) {
            throw  ioExceptionHandler(mConnection, ioe);
        } catch (MessagingException e) {
            // Every MessagingException raised in the try, including the ones thrown above, leaves
            // as a new one with the generic text "Unable to append message".
            throw new MessagingException(2000,
                    "Unable to append message");
        } finally {
            // Runs on success and on every failure, after the tagged response has been read or the
            // error raised.
            destroyResponses();
        }

        return newUidvalidityAndUid;
    }

    /**
     * This function for the multipart
     * original meassage \Multiapart : $Url-Att\Boyd : UidValidity:Uid(RemoteUid)
     *
     * @param context
     * @param messageKey
     * @param intialUidValidity
     * @param mailboxName
     * @return
     * @throws com.android.emailcommon.mail.MessagingException
     */
    public String appendMessageToForwardEachAttAsUrl(Context context, long messageKey,
            String intialUidValidity, String mailboxName) throws MessagingException {
        Log.d(TAG, "inside appendMessageToForwardEachAttAsUrl(): messageId: " + messageKey);

        if (context == null) {
            context = mStore.getContext();
        }

        if (messageKey == -1) {
            throw new MessagingException(2000,
                    "Message Id not Present");
        }

        SmartForwardMakeMessage sfMakeMassage = new SmartForwardMakeMessage();
        // False makes the message reference each attachment by its own URL, so more continuation
        // rounds follow the text.
        sfMakeMassage.mSendFullMessage = false;

        String messageDBUid = "";
        String remoteUid = "";
        String responseText = "";
        String newUidvalidityAndUid = "";

        try {
            EmailContent.Body bodyAppend = EmailContent.Body.
                    restoreBodyWithMessageId(context, messageKey);
            Log.v(TAG, "appendMessageToForwardEachAttAsUrl(): mSourceKey: " + bodyAppend.mSourceKey);

            if (bodyAppend.mSourceKey == -1) {
                throw new MessagingException(2000,
                        "Source Message key not Present");
            }

            com.motorola.emailcommon.provider.Message msg = com.motorola.emailcommon.provider.Message.
                    restoreMessageWithId(context, bodyAppend.mSourceKey);
            if (msg != null) {
                messageDBUid = msg.mServerId;
            }
            String mailboxServerId = mailboxName;
            long msgCount;

            Account account = Account.restoreAccountWithId(context, mStore.getAccountId());
            sfMakeMassage.setMessageParts(context, account, messageKey);
            msgCount = getLiteralMsgCount(sfMakeMassage, messageKey);

            Log.v(TAG, "appendMessageToForwardEachAttAsUrl(): MessageCount: " + msgCount);
            int responceCount = 0;

            Log.d(TAG, "appendMessageToForwardEachAttAsUrl(): Sending APPEND command with CATENATE parameter");

            String TextString = String.format("TEXT {%d}", msgCount);
            mConnection.sendCommand(String.format("APPEND \"%s\"", mailboxServerId)+ " CATENATE (" + TextString, false);
            // counts[0] is the number of continuation parts and counts[1] the attachment
            // count. For example, with notOfSfAtt = 3, the first continuation takes the text (2
            // left), the next two take attachment URLs (0 left), and the one after that takes the
            // closing boundary and ends the command.
            int[] counts = sfMakeMassage.noOfAttWithOrWithoutSF(messageKey);
            int notOfSfAtt = counts[0];
            int attachmentCount = counts[1];

            Log.i(TAG, "appendMessageToForwardEachAttAsUrl(): notOfSfAtt: " + notOfSfAtt);

            ImapResponse response;
            // The first continuation request receives the message text, each
            // following one an attachment URL, the last one the closing boundary.
            do {
                response = mConnection.readResponse();
                Log.e(TAG, "appendMessagesForward(): response" + response);

                if (response.isContinuationRequest()) {            // Add data to the append.
                    EOLConvertingOutputStream eolOut = new EOLConvertingOutputStream(
                            mConnection.mTransport.getOutputStream());
                    if (responceCount == 0) {
                        // Mailbox Name of Original mesg through Mailbox.getMailboxForMessageId
                        Mailbox orgMsgMailbox = Mailbox.getMailboxForMessageId(context,
                                bodyAppend.mSourceKey);
                        String orgMailboxServerId = orgMsgMailbox.mServerId;
                        Log.d(TAG, "appendMessagesForwardFullMsgAsUrl(): orgMailboxServerId: "
                                + orgMailboxServerId + " intialUidValidity: " + intialUidValidity);
                        orgMailboxServerId = HuxUtils.getLogicalName(orgMailboxServerId);
                        sfMakeMassage.writeMessage(messageKey, eolOut, messageDBUid,
                                orgMailboxServerId, intialUidValidity);
                        // The text round uses up one of the continuation parts counted by
                        // noOfAttWithOrWithoutSF.
                        notOfSfAtt--;
                        // If there is no URL value, the command is closed right after the text, as
                        // in the full-message variant.
                        if (sfMakeMassage.mUrlValue.isEmpty()) {
                            endOfCatenateCommand(eolOut);
                        }
                        Log.d(TAG, "appendMessageToForwardEachAttAsUrl(): Response of the APPEND command"
                                + response);
                        responceCount++;
                    } else if (response.isContinuationRequest()) {
                        Log.i(TAG, "appendMessageToForwardEachAttAsUrl(): notOfSfAtt: " + notOfSfAtt);
                        // While parts remain, each continuation gets one attachment URL and
                        // boundary.
                        if (notOfSfAtt > 0) {
                            sfMakeMassage.writeAttachmentUrlsAndBoundary(eolOut,
                                    sfMakeMassage.getBaseMultipartBoundary());
                            notOfSfAtt--;
                        } else if (notOfSfAtt == 0) {
                            sfMakeMassage.countOrWriteBoundary (true,
                                    sfMakeMassage.getBaseMultipartBoundary(), true, eolOut);
                            Log.d(TAG, "appendMessageToForwardEachAttAsUrl(): End of writting");
                            endOfCatenateCommand(eolOut);
                        }
                    } else if (!response.isTagged()) {
                        Log.d(TAG, "appendMessageToForwardEachAttAsUrl(): response: " + response);
                        handleUntaggedResponse(response);
                    }
                } else if (!response.isTagged()) {
                    handleUntaggedResponse(response);
                }
            } while (!response.isTagged());
            // Parse the response, e.g. OK [APPENDUID <uidvalidity> <uid>]
            ImapList appendList = response.getListOrEmpty(1);
            // Same APPENDUID handling as the full-message variant; the result is
            // "uidvalidity:uid".
            if (appendList.size() >= 3 && appendList.is(0, "APPENDUID")) {
                newUidvalidityAndUid = parseAppendMessageSF(newUidvalidityAndUid, appendList,
                        remoteUid);
            } else {
                Log.e(TAG, "appendMessageToForwardEachAttAsUrl() Failure Response: response.isNo()" +
                        response.isNo() + " response.isBad(): " + response.isBad());
                responseText = response.getStatusResponseTextOrEmpty().getString();
                throw new MessagingException(2000,
                        responseText);
            }
        } catch (IOException ioe) {
            throw ioExceptionHandler(mConnection, ioe);
        } catch (MessagingException e) {
            // Errors raised in the try, including a missing APPENDUID, are replaced by the generic
            // append message.
            throw new MessagingException(2000,
                    "Unable to append message");
        } finally {
            destroyResponses();
        }

        return newUidvalidityAndUid;
    }


    /**
     * Private Helper function : writes the closing ")" and CRLF of the CATENATE command
     *
     * @param outputStream
     * @throws java.io.IOException
     */
    private void endOfCatenateCommand(EOLConvertingOutputStream outputStream)
            throws IOException {
        // ")" closes the CATENATE list opened in the APPEND line, and CRLF ends the command. The
        // flush makes the bytes go out before the loop blocks on the next response.
        outputStream.write(')');
        outputStream.write('\r');
        outputStream.write('\n');
        outputStream.flush();
    }

    /**
     * Private Helper function : TO get the length / count of the Literal
     *
     * @param sfMakeMassage
     * @param messageId
     * @return
     * @throws java.io.IOException
     * @throws com.android.emailcommon.mail.MessagingException
     */
    private long getLiteralMsgCount(SmartForwardMakeMessage sfMakeMassage, long messageId)
            throws IOException, MessagingException {
        // Nothing is sent here; the stream only counts the bytes written to it.
        CountingOutputStream out = new CountingOutputStream();
        // Count the bytes as they are sent, with line ends converted to CRLF.
        EOLConvertingOutputStream eolOut = new EOLConvertingOutputStream(out);

        sfMakeMassage.getLiteralMessageCount(messageId, eolOut);
        // Flushed before the count is read, so every byte written through the converter has
        // reached the counter.
        eolOut.flush();
        Log.v(TAG, "getLiteralCount(): MessageCount: " + out.getCount());
        long count = out.getCount();

        out.close();
        eolOut.close();
        return count;
    }

    /**
     * Builds the flag list for the APPEND command
     *
     * @param context
     * @param messageId
     * @return
     * @throws com.android.emailcommon.mail.MessagingException
     */
    private String setFlagsOfMesage(Context context, long messageId) throws MessagingException {
        String flagList = "";
        StringBuilder sb = new StringBuilder();
        sb.append(" \\DRAFT");
        sb.append(" $MDNSent");

        // Drops the leading space, so the result is always "\DRAFT $MDNSent"; the context and
        // message id are not read.
        if (sb.length() > 0) {
            flagList = sb.substring(1);
        }

        return flagList;
    }


    /**
     * Helper function
     * to  Parse the Response of Generated APPENDUID of Successful SMART FORWARD
     *
     * @param uidvalidityAndUid
     * @param appendList
     * @param remoteUid
     * @return
     */
    private String parseAppendMessageSF(String uidvalidityAndUid, ImapList appendList,
            String remoteUid) {
        // APPENDUID gives the UIDVALIDITY and UID of the appended message

        String serverUid = appendList.getStringOrEmpty(2).getString();
        // In the APPENDUID list, item 1 is the UIDVALIDITY and item 2 the new UID.
        String uidValidity = appendList.getStringOrEmpty(1).getString();
        Log.d(TAG, "appendMessagesForward(): Success Response details: serverUid: "
                + serverUid + " uidValidity: " + uidValidity);
        // A non-empty server UID replaces the remoteUid passed in; the callers pass "".
        if (!TextUtils.isEmpty(serverUid)) {
            remoteUid = serverUid;
        }
        // With no UID from either source the input string is returned unchanged. Otherwise, for
        // UIDVALIDITY 38505 and UID 3955, the result is "38505:3955".
        if (!remoteUid.isEmpty()) {
            StringBuilder ssb = new StringBuilder();
            ssb.append(uidValidity).append(":").append(remoteUid);
            uidvalidityAndUid = ssb.toString();
        }
        return uidvalidityAndUid;
    }


    /**
     * Sends the GENURLAUTH command for the given message and returns
     * the access token from the response.
     *
     * @param context
     * @param messageKey
     * @param appendUid
     * @param remoteUid
     * @return
     * @throws com.android.emailcommon.mail.MessagingException
     */
    public java.lang.String sendGenurlauthCommand(Context context, long messageKey,
            String appendUid, long remoteUid, String mailboxName) throws MessagingException {
        Log.d(TAG, "inside sendGenurlauthCommand(): messageId: " + messageKey
                + " appendUid: " + appendUid + " remoteUid: " + remoteUid);
        SmartForwardMakeMessage sfMakeMassage = new SmartForwardMakeMessage();

        String mailboxServerId = mailboxName;

        Account account = Account.restoreAccountWithId(context, mStore.getAccountId());

        // Builds the GENURLAUTH argument text for the appended message. An empty result skips the
        // command, and the method then returns "".
        String genUrlAuth = sfMakeMassage.imapUrlConstruct(context, account,
                "GENURLAUTH", messageKey, mailboxServerId, remoteUid, appendUid, null, null);

        String genUrlAuthToken = "";
        if (!genUrlAuth.isEmpty()) {
            try {
                Log.d(TAG, "sendGenurlauthCommand(): Sending GENURLAUTH command");
                // The built text is placed directly after the command name; the extra null
                // argument has no placeholder and is not used.
                mConnection.sendCommand(String.format("GENURLAUTH%s", genUrlAuth, null), false);

                ImapResponse responseGenUrlAuth;

                do {
                    responseGenUrlAuth = mConnection.readResponse();
                    Log.d(TAG, "sendGenurlauthCommand(): responseGenUrlAuth received, tagged: " +
                            responseGenUrlAuth.isTagged());
                    if (!responseGenUrlAuth.isTagged()) {
                        // Each untagged response is parsed in turn, and the last one overwrites
                        // any earlier token, even with "".
                        genUrlAuthToken = parceGenUrlAuthResponse(responseGenUrlAuth);
                    }
                } while (!responseGenUrlAuth.isTagged());
                Log.d(TAG, "sendGenurlauthCommand(): Success: responseGenUrlAuth: " +
                        responseGenUrlAuth.isOk());
                // An empty token counts as failure even when the tagged response is OK.
                if (responseGenUrlAuth.isBad() || responseGenUrlAuth.isNo() ||
                        genUrlAuthToken.isEmpty()) {
                    Log.e(TAG, "sendGenurlauthCommand(): Failure: response.isNo(): "
                            + responseGenUrlAuth.isNo() + " response.isBad(): " + responseGenUrlAuth.isBad());
                    String responseText = responseGenUrlAuth.getStatusResponseTextOrEmpty().
                            getString();
                    throw new MessagingException(2000,
                            responseText);
                }
            } catch (IOException e) {
                throw ioExceptionHandler(mConnection, e);
            } catch (MessagingException e) {
                // Failures in the try, including the ones thrown just above, leave with the
                // generic token error text.
                throw new MessagingException(2000,
                        "Unable to get GenUrlAuth token");
            } finally {
                destroyResponses();
            }
        }

        return genUrlAuthToken;
    }

    /**
     * Parses the access token out of an untagged GENURLAUTH response.
     *
     * @param responseGenUrlAuth
     * @return the token, or an empty string if none was found
     */
    private String parceGenUrlAuthResponse(ImapResponse responseGenUrlAuth) {
        String genUrlAuthToken = "";

        // Take the text between '[' and ']' and split it on ','
        StringTokenizer genUrlAuthTokens =
                new StringTokenizer(responseGenUrlAuth.toString(), "[");
        if (genUrlAuthTokens.hasMoreTokens()) {
            genUrlAuthTokens.nextToken();
            StringTokenizer genUrlAuthStringTokens =
                    new StringTokenizer(genUrlAuthTokens.nextToken("]"), ",");
            if (genUrlAuthStringTokens.hasMoreTokens()) {
                // Inside the brackets, items are split on ','. The first item is skipped, and the
                // second, with quotes removed, is taken as the URL.
                genUrlAuthStringTokens.nextToken();
                String genUrlAuthString =
                        genUrlAuthStringTokens.nextToken().replace("\"", "");

                // Only a URL containing "internal" yields a token. For example, the bracketed text
                // P,"Q:internal:T" gives T; without "internal", "" is returned, and
                // sendGenurlauthCommand then fails.
                if (genUrlAuthString.contains("internal")) {
                    // The last ':'-separated part is the access token
                    StringTokenizer genUrlAuthStringParts =
                            new StringTokenizer(genUrlAuthString, ":");
                    do {
                        genUrlAuthToken = genUrlAuthStringParts.nextToken();
                    } while (genUrlAuthStringParts.hasMoreTokens());

                    Log.d(TAG, "sendGenurlauthCommand(): genUrlAuthToken received");
                }
            }
        }

        return genUrlAuthToken;
    }

    /**
     * Parameter isOriginalMessage will specify whether the args' messageUid is
     * a"Original Message UID" or a "Forwarded Message UID".
     *
     * @param uid
     * @param isOriginalMessage
     * @throws com.android.emailcommon.mail.MessagingException
     */
    public void markMessage(long uid, boolean isOriginalMessage)
            throws MessagingException {
        try {
            if (isOriginalMessage) {
                // +FLAGS.SILENT adds the flag without asking the server to echo the new flags. The
                // original is tagged $Forwarded, and the forwarded copy gets \DELETED; no expunge
                // is sent here.
                mConnection.executeSimpleCommand(String.format(
                        "UID STORE %s %sFLAGS.SILENT (%s)", uid, "+", "$Forwarded"));
            } else {
                mConnection.executeSimpleCommand(String.format(
                        "UID STORE %s %sFLAGS.SILENT (%s)", uid, "+", "\\DELETED"));
            }
        } catch (IOException ioe) {
            throw ioExceptionHandler(mConnection, ioe);
        } catch (MessagingException e) {
            // IO errors go through ioExceptionHandler; other messaging errors are replaced with a
            // generic message.
            throw new MessagingException(2000,
                    "Unable to delete message");
        } finally {
            destroyResponses();
        }
    }

    public void openImapConnection() {
        // Synchronized on the folder, so concurrent callers obtain at most one connection from the
        // store; an existing connection is reused.
        synchronized (this) {
            if (mConnection == null) {
                mConnection = mStore.getConnection();
            }
        }
    }

    public void deleteFialedSmartforwardingMessages(Account account, Context context)
            throws MessagingException {
        // All the work is done by SmartForwardHelper for the given account; this folder's
        // connection is not used.
        SmartForwardHelper smHelper = new SmartForwardHelper(context);
        smHelper.deleteFialedSmartforwardingMessages(account);
    }
}
