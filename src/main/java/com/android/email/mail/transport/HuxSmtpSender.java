package com.android.email.mail.transport;

import android.content.Context;
import android.util.Log;

import com.android.email.mail.Sender;
import com.android.email.mail.Store;
import com.android.email.mail.store.HuxImapFolder;
import com.android.email.mail.store.HuxImapStore;
import com.android.email.mail.store.imap.SmartForwardHelper;
import com.android.email.mail.store.imap.SmartForwardMakeMessage;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.motorola.email.utils.HuxUtils;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Mailbox;
import com.motorola.emailcommon.provider.Message;
import com.motorola.emailcommon.provider.SmartForwarding;
import com.motorola.emailcommon.utility.EmailLogger;
import com.motorola.emailcommon.utility.Utility;
import com.motorola.huxemail.utilities.HuxEmailUtils;

import java.io.IOException;

public class HuxSmtpSender extends SmtpSender{
    // SMTP Burl
    SmartForwardHelper mSmHelper;
    private long mMessageId;  /* Message Id of outgoing message to be sent */
    private String mMailboxName = null;
    private HuxSmtpSender(Context _context, Account _account)
            throws MessagingException {
        super(_context,  _account);
    }
    public static Sender newInstance(Account account, Context context)
            throws MessagingException {
        return new HuxSmtpSender(context, account);
    }

    /**
     * Opens the SMTP connection. For non-Hux accounts whose flags contain 0x80,
     * the server is additionally probed with EHLO for BURL support.
     */
    @Override
    public void open()  throws MessagingException {
        super.open();

        try {
            // For Huxemail accounts not need to check SMTP server supports SMTP Burl
            if(((mAccount.mFlags & 0x80) != 0) && !HuxUtils.isHuxAccount(mContext, mAccount.mId)) {
                String _helo = "localhost";
                // Probe the server for SMTP burl support
                if(!(executeSimpleCommand("EHLO " + _helo).contains("-BURL imap"))){
                if(executeSimpleCommand("EHLO " + _helo).contains("-BURL imap")){
                    }
                }
            }
        } catch (MessagingException me) {
            // The exception is logged and rethrown unchanged, so callers still see its original
            // exception type.
            EmailLogger.debug(" [SMTP]", "Authentication failed (Messaging): " + me.toString() + " (" + me.getExceptionType()
                    + " / " + me.getMessage() + ")");
            throw me;
        } catch (IOException ioe) {
            EmailLogger.debug(" [SMTP]", ioe.toString());
            // IOException is converted to a MessagingException of type 1, because open() may only
            // throw MessagingException.
            throw new MessagingException(1,
                    ioe.toString());
        }
    }

    @Override
    public void sendMessage(long messageId) throws MessagingException {
        /**
         *  Check if message to be sent has Smart Forward Attachments.
         * If yes, carrying on Smart Forward operation.
         */
        if (Utility.hasSmartForwardAttachments(mContext, messageId)) {
            // The BURL path is used only when the message has Smart Forward attachments; every
            // other message goes through the plain SMTP send.
            doSmartForward(messageId);
        } else {
            super.sendMessage(messageId);
        }
    }

    /**
     * Smart Forward
     *
     * For Smart Forward feature, the attachments has to be loaded directly to the IMAP server.
     * After the attachments are loaded to the IMAP server successfully,
     * add a segment to the message for Smart Forward attachments.
     */
    private void doSmartForward(long messageId)
    throws MessagingException {
        /** The below code is implemented to send a SMTP Message to the server.
         *  1. Appends the message (Which contains Smart Forwarding Attachments) to IMAP server
         *  2. Executes SMTP URL Command to the server which will send message to the server
         *  and delete the Appended Message.
         */
        mMessageId = messageId;
        HuxImapFolder remoteFolder = null;
        // Code 2000 marks every Smart Forward failure in this class; the catch below checks for it
        // to log it as a server-side error.
        if(!mAccount.isSaved()) {
            Log.e("HuxSmtpSender", "doSmartForward(): Account ID is invalid");
            throw new MessagingException(2000,
                    "doSmartForward failed : Account is NUll");
        }
        try {
            HuxImapStore remoteStore = (HuxImapStore) Store.getInstance(mAccount,  mContext);
            Mailbox _mailbox = null;
            // Only two names resolve a mailbox. A null logical name falls back to the type 6
            // mailbox and uses its server id as the name. "UnifiedInbox" keeps that literal name
            // and looks up the type 0 mailbox. Any other name leaves _mailbox null and fails just
            // below.
            mMailboxName = HuxUtils.getLogicalName(null);
            if(mMailboxName == null) {
                _mailbox = HuxEmailUtils.getMailbox(mContext, mAccount.mId, 6);
                if(_mailbox != null) {
                    mMailboxName = _mailbox.mServerId;
                }
            } else if(mMailboxName.equalsIgnoreCase("UnifiedInbox")) {
                _mailbox = HuxEmailUtils.getMailbox(mContext, mAccount.mId, 0);
            }
            if(_mailbox == null) {
                throw new MessagingException(2000,
                        "doSmartForward failed : Could not get mailbox");
            }
            remoteFolder   = (HuxImapFolder) remoteStore.getFolder(mMailboxName);
            Log.d("HuxSmtpSender", "remoteFolder :" + remoteFolder +
                    " mailbox: " + _mailbox.mDisplayName + " mMailboxName: " + mMailboxName);
            // The UID validity should come from the mailbox of the source message, since the URL
            // points at that message's mailbox. The remote folder is opened only when the source
            // mailbox has no sync key.
            String  mUidvalidity = null;
            /** Get uid validity of Source Message */
            EmailContent.Body   mBody  = EmailContent.Body.restoreBodyWithMessageId(mContext, mMessageId);
            if(mBody != null) {
                Mailbox _mBox = Mailbox.getMailboxForMessageId(mContext, mBody.mSourceKey);
                if(_mBox != null) {
                    mUidvalidity = _mBox.mSyncKey;
                }
            }
            // Incase if uidValidity is null, get the uid validity of the remote folder.
            if(mUidvalidity == null) {
                Log.e("HuxSmtpSender", "uidValidity is not present");
                remoteFolder.open(Folder.OpenMode.READ_WRITE);
                mUidvalidity = remoteFolder.getSyncKey();
            }
            Log.d("HuxSmtpSender", "uidValidity of Source Message:" + mUidvalidity);
            remoteFolder.openImapConnection();

            // A new helper is built for each send. sendBurlCommand reads the forwarding state that
            // loadMessageToImapServer leaves in it, so the load must come first.
            mSmHelper = new SmartForwardHelper(mContext);
            // Loading the message with its attachments to the IMAP server
            mSmHelper.loadMessageToImapServer(mMessageId, remoteFolder, mUidvalidity, mMailboxName);
            // Deletion is reached only if no exception is thrown. When BURL fails, the appended
            // message stays on the IMAP server.
            sendBurlCommand();  // Sending SMTP BURL Command to the server

            //Delete's the appended message from IMAP Server after successful send
            mSmHelper.deleteAppendedMessage(mMessageId, remoteFolder);
        } catch (MessagingException me) {
            Log.e("HuxSmtpSender", "MessagingException occurred: " + me.getExceptionType()
                    + ":: " + me.getLocalizedMessage());
            if (me.getExceptionType() ==  2000) {
                Log.e("HuxSmtpSender", "SMART_FORWARD_ERROR occurred due to Server Reasons: " +
                        me.getLocalizedMessage());
            }
            throw me;
        } finally {
            Log.d("HuxSmtpSender", "Clossing the Imap Connection");
            // remoteFolder is still null if the failure happened before the folder lookup, so
            // there is nothing to close.
            if (remoteFolder != null) {
                // Close the Imap Connection
                remoteFolder.close(false);
            }
        }
    }

    /**
     * This function is to set Smart MessageForward state of
     * SMTP URL Command to the server.
     * Added for Smart forward attachments.
     */
    private void sendBurlCommand() throws MessagingException {
        // BURL is sent only when the stored forwarding state is 2. Failure stores state 5 and
        // success stores state 3, each saved against this message's row before moving on.
        if (mSmHelper.mSmFwdDbHelper.mMessageFwdState == 2) {
            Log.d("HuxSmtpSender", "sendBurlCommand(): SMTP BURL command");
            boolean result = sendMessageBurl(mSmHelper.mSmFwdDbHelper.mSyncKey, mSmHelper.mSmFwdDbHelper.mSyncServerId,
                    mSmHelper.mSmFwdDbHelper.mGenurlAuthToken);
            if (!result) {
                Log.e("HuxSmtpSender", "sendBurlCommand(): mSmtpBurlCommand is FALSE");
                mSmHelper.mSmFwdDbHelper.mMessageFwdState = 5;
                mContext.getContentResolver().update(SmartForwarding.CONTENT_URI,
                        mSmHelper.mSmFwdDbHelper.toContentValues(),
                        "messageKey=?", new String[] {Long.toString(mMessageId)});
                throw new MessagingException(2000,
                        "BURL command has failed");
            }
            mSmHelper.mSmFwdDbHelper.mMessageFwdState = 3;
            mContext.getContentResolver().update(SmartForwarding.CONTENT_URI,
                    mSmHelper.mSmFwdDbHelper.toContentValues(),
                    "messageKey=?", new String[] {Long.toString(mMessageId)});
        }
    }

    /**
     * Sends the message with the SMTP BURL command. Any failure is
     * thrown back to the caller as a MessagingException.
     * @param uidValidity Uidvalidity of the Imap Account used in creating URL
     * @param uid Uid of the appended message on the IMAP server
     * @param token Random number used for Smart Forwars
     * @throws MessagingException
     */
    private boolean sendMessageBurl(String uidValidity, long uid, String token)
      throws MessagingException {
        Log.d("HuxSmtpSender", "sendMessageBurl()");
        // The SMTP session is restarted so that MAIL FROM begins on a fresh connection after the
        // IMAP work. open() repeats the probe above.
        close();
        open();
        Message mMessage = Message.restoreMessageWithId(mContext, mMessageId);
        if (mMessage == null) {
            throw new MessagingException(
                2000,
                "Trying to send non-existent message id="
                + Long.toString(mMessageId));
        }
        Address from = Address.unpackFirst(mMessage.mFrom);
        Address[] to = Address.unpack(mMessage.mTo);
        Address[] cc = Address.unpack(mMessage.mCc);
        Address[] bcc = Address.unpack(mMessage.mBcc);
        // Recipients from To, Cc and Bcc each get their own RCPT TO, in that order. Any rejected
        // command ends the send before BURL is issued.
        try {
            executeSimpleCommand("MAIL FROM: <"
                    + from.getAddress() + ">");
            for (Address address : to) {
                executeSimpleCommand("RCPT TO: <"
                        + address.getAddress() + ">");
            }
            for (Address address : cc) {
                executeSimpleCommand("RCPT TO: <"
                        + address.getAddress() + ">");
            }
            for (Address address : bcc) {
                executeSimpleCommand("RCPT TO: <"
                        + address.getAddress() + ">");
            }
            try {
                SmartForwardMakeMessage sfMakeMassage = new SmartForwardMakeMessage();
                // The mailbox name goes in this argument, not a UID. The numeric UID of the
                // appended message is passed separately as uid.
                String _uid = mMailboxName;
                String URL = sfMakeMassage.imapUrlConstruct(mContext,
                        mAccount, "BURL", mMessageId,
                        _uid, uid, uidValidity, null, token);
                if (URL.isEmpty()) {
                    Log.e("HuxSmtpSender", "sendMessageBurl(): BURL is empty!!!: ");
                    throw new MessagingException(2000,
                            "URL is empty!!!");
                }
                // LAST tells the server that the data fetched from this URL is the whole message,
                // so delivery can proceed without further content.
                executeSimpleCommand("BURL " + URL + " LAST");
                return true;
            } catch (IOException se) {
                Log.e("HuxSmtpSender", "sendMessageBurl() IOException: Unable to send BURL command");
                throw new MessagingException(2000,
                        "Unable to send BURL command", se);
            } catch (MessagingException me) {
                Log.e("HuxSmtpSender", "sendMessageBurl() MessagingException: Unable to send BURL command");
                throw new MessagingException(2000,
                        "Unable to send BURL command", me);
            }
        } catch (IOException mioe) {
            // The outer handlers wrap again, so a failure from the inner block arrives with two
            // nested code 2000 exceptions in its cause chain.
            throw new MessagingException(2000,
                    "Unable to send BURL command", mioe);
        } catch (MessagingException meome) {
            throw new MessagingException(2000,
                    "Unable to send BURL command", meome);
        }
    }
}
