package com.android.email;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.android.email.activity.eas.FlagsHelper;
import com.android.email.mail.Store;
import com.android.email.mail.store.Pop3Store;
import com.android.email.provider.AccountBackupRestore;
import com.android.email.service.EmailServiceUtils;
import com.android.email.service.MailService;
import com.android.emailcommon.eas.ExchangeContent;
import com.android.emailcommon.eas.ExchangeEmailSearchContent;
import com.android.emailcommon.eas.ExchangeMeetingMessage;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.service.IEmailService;
import com.android.emailcommon.service.IEmailServiceCallback;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.google.common.annotations.VisibleForTesting;
import com.motorola.email.PersistentSyncErrorResultNotifier;
import com.motorola.email.SyncManagerResultNotifier;
import com.motorola.email.controller.MotorolaController;
import com.motorola.email.service.CACAuthenticationService;
import com.motorola.email.utils.HuxUtils;
import com.motorola.email.utils.OutOfOfficeUtils;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Mailbox;
import com.motorola.emailcommon.provider.Message;
import com.motorola.emailcommon.service.OutOfOfficeSettings;
import com.motorola.emailcommon.service.SearchParams;
import com.motorola.emailcommon.utility.AttachmentUtilities;
import com.motorola.emailcommon.utility.EmailLogger;
import com.motorola.emailcommon.utility.Utility;
import com.motorola.motoemail.Email;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Central controller/dispatcher for Email activities that may require remote operations.
 * Handles disambiguating between mail, pop3, and IMAP protocols.
 */
public class Controller {
    /**
     * Created on the first getInstance call and then reused; injectMockControllerForTest can
     * replace it.
     */
    private static Controller sInstance;
    /**
     * Holds the application context, so the singleton does not keep the caller's Activity or
     * Service alive.
     */
    private final Context mContext;
    final MessagingController mLegacyController;
    final LegacyListener mLegacyListener = new LegacyListener();
    private static final String[] MESSAGEID_TO_ACCOUNTID_PROJECTION = {
        "_id", "accountKey"
    };
    /**
     * ControllerService.loadAttachment reads this single column as cols[0], so its order must not
     * change.
     */
    private static final String[] BODY_SOURCE_KEY_PROJECTION = {
        "sourceMessageKey"
    };
    /**
     * Passed to the exchange service on every lookup, so status reports from that service come
     * back through this object.
     */
    private final ServiceCallback mServiceCallback = new ServiceCallback();

    /** Callbacks into the Controller by the ControllerService */
    private static RemoteCallbackList<IEmailServiceCallback> sCallbackList =
        new RemoteCallbackList<IEmailServiceCallback>();

    /** Key: accountId  Value: SearchParams */
    private static final HashMap<Long, SearchParams> sSearchParamsMap =
        new HashMap<Long, SearchParams>();

    /**
     * Starts as the context given to the constructor, not the application context. All provider
     * reads and writes go through it, and setProviderContext can swap it.
     */
    Context mProviderContext;
    /**
     * Every add, remove and iteration is done while holding this set's lock. Because it is a
     * HashSet, registering the same Result twice keeps only one entry.
     */
    private final HashSet<Result> mListeners = new HashSet<Result>();
    /**
     * Caches, per account id, whether the account is handled by MessagingController. Async
     * runnables read it, hence the concurrent map. deleteAccountSync drops an account's entry.
     */
    final ConcurrentHashMap<Long, Boolean> mLegacyControllerMap =
        new ConcurrentHashMap<Long, Boolean>();
    /**
     * When true, deleteAccountSync skips the backup, policy, service and reschedule steps after
     * deleting the account row.
     */
    private volatile boolean mInUnitTests = false;

    /**
     * Marks the controller as running in unit tests
     */
    public void markForTest(boolean inUnitTests) {
    	mInUnitTests = inUnitTests;
    }

    public void cleanupForTest() {
        // Detaches the legacy listener so MessagingController events stop reaching this instance's
        // listeners.
        mLegacyController.removeListener(mLegacyListener);
    }

    // Wraps a single callback invocation for broadcasting
    private interface ServiceCallbackWrapper {
        /**
         * A RemoteException thrown here is caught per receiver, so one dead receiver does not stop
         * the others from being called.
         */
        void call(IEmailServiceCallback cb) throws RemoteException;
    }

    /**
     * Callback proxy used to broadcast attachment load status to everyone registered
     * through the ControllerService.
     */
    private final IEmailServiceCallback.Stub mCallbackProxy = new IEmailServiceCallback.Stub() {

        /**
         * Broadcast a callback to the everyone that's registered, with proper locking.
         *
         * @param wrapper the callback invocation to broadcast
         */
        private synchronized void broadcastCallback(ServiceCallbackWrapper wrapper) {
            // Reads the static list once, so the null check and the broadcast use the same list.
            RemoteCallbackList<IEmailServiceCallback> callbackList = sCallbackList;
            if (callbackList != null) {
                // Call everyone on our callback list
                int count = callbackList.beginBroadcast();
                // Items from getBroadcastItem are valid only between beginBroadcast and
                // finishBroadcast.
                for (int i = 0; i < count; i++) {
                    try {
                        wrapper.call(callbackList.getBroadcastItem(i));
                    } catch (RemoteException e) {
                        // Safe to ignore
                    }
                }
                // Must always follow beginBroadcast. RemoteCallbackList rejects a second
                // beginBroadcast while one is open, which is why this method is synchronized.
                callbackList.finishBroadcast();
            }
        }

        @Override
        public void loadAttachmentStatus(final long messageId, final long attachmentId,
                final int status, final int progress) {
            // Only attachment status is rebroadcast to the registered remote callbacks; the other
            // methods of this proxy do nothing.
            broadcastCallback(new ServiceCallbackWrapper() {
                @Override
                public void call(IEmailServiceCallback cb) throws RemoteException {
                    cb.loadAttachmentStatus(messageId, attachmentId, status, progress);
                }
            });
        }

        @Override
        public void sendMessageStatus(long messageId, String subject, int statusCode, int progress) {
        }

        @Override
        public void syncMailboxListStatus(long accountId, int statusCode, int progress) {
        }

        @Override
        public void syncMailboxStatus(long mailboxId, int statusCode, int progress) {
        }

        public void loadMessageStatus(long messageId, int statusCode, int progress)
                throws RemoteException {
        }

        @Override
        public void mxLoadMessageStatus(long messageId, int statusCode, int progress)
                throws RemoteException {
        }

        @Override
        public void mxLoadSMIMEStatus(long messageId, int statusCode, int progress)
                throws RemoteException {
        }

        @Override
        public void mxSearchMessagesStatus(long accountId, long mailbox, int statusCode,
                ExchangeEmailSearchContent info) throws RemoteException {
        }

        @Override
        public void mxLoadSharedResourcesStatus(long accountId, long messageId, int statusCode,
                int errorCode, String savedPath) throws RemoteException {
        }
    };

    /**
     * Some EAS operations (e.g. loadAttachment and sendMessage) require direct callback from
     * the service to the controller, and not by a listener. This class implements these direct
     * callback and routes the callback to the specific listeners.
     *
     * Everyone that's interested in any of those callback can implement the Result
     * interface, and register to the Controller. The Controller will call the provided method
     * accordingly.
     *
     */
    private class ServiceCallback extends IEmailServiceCallback.Stub {

        /**
         * Converts service status codes to MessagingExceptions.
         * @param statusCode the status code reported by the service
         * @param commandType the command type used for Rentebex status codes
         * @return instance of MessagingException if the statusCode indicates an error, null
         * if statusCode represents a success or in-progress result.
         */
        private MessagingException mapStatusToException(int statusCode, int commandType) {
            // Returns null only for 36864, 36865 and 36888. Every other code yields an exception.
            MessagingException messagingException = null;

            // Codes below 36864 take this branch. Here -116 maps to the same type, 51, as 36945 in
            // the other branch.
            if (isRentebexErrorCode (statusCode)) {
                switch(statusCode) {
                    case -116:
                        messagingException = new MessagingException(51);
                        break;
                    default:
                        // Every other low code is converted together with the command type, so the
                        // same status can map differently per command.
                        messagingException = MessagingException.createRentebexStatusCode (statusCode, commandType);
                }
            } else {
                switch(statusCode) {
                    case 36881:
                        messagingException = new MessagingException(15);
                        break;
                    case 36886:
                        messagingException = new AuthenticationFailedException("");
                        break;
                    case 36887:
                        messagingException = new MessagingException(7);
                        break;
                    case 36889:
                        messagingException = new MessagingException(14);
                        break;
                    // Two distinct codes share exception type 1.
                    case 36896:
                    case 36947:
                        messagingException = new MessagingException(1);
                        break;
                    case 36897:
                        messagingException = new MessagingException(17);
                        break;
                    case 36912:
                        messagingException = new MessagingException(100);
                        break;
                    case 36913:
                        messagingException = new MessagingException(101);
                        break;
                    case 36914:
                        messagingException = new MessagingException(102);
                        break;
                    case 36915:
                        messagingException = new MessagingException(103);
                        break;
                    case 36916:
                        messagingException = new MessagingException(104);
                        break;
                    case 36917:
                        messagingException = new MessagingException(105);
                        break;
                    case 36944:
                        messagingException = new MessagingException(50);
                        break;
                    case 36945:
                        messagingException = new MessagingException(51);
                        break;
                    case 36946:
                        messagingException = new MessagingException(52);
                        break;
                    case 36864:
                    case 36865:
                    case 36888:
                        // These are non-error result codes; do nothing
                        break;
                    // Any other code from 36864 up becomes an exception whose message is the
                    // decimal code; for example 36900 gives "36900".
                    default:
                        // Generic server error code
                        messagingException = new MessagingException(String.valueOf(statusCode));
                }
            }
            return messagingException;
        }

        /**
         * Checks to see if a statusCode is in the Rentebex value space for Error codes
         * @param statusCode
         * @return true if the statusCode is in the area reserved for Rentebex errors, false otherwise
         */
        private boolean isRentebexErrorCode(int statusCode) {
            // 36864 is the lowest code handled by the second branch, so 36863 and all negative
            // codes count as errors of the first kind.
            return (statusCode < 36864);
        }

        /**
         * Callback for attachment load progress; forwarded to the registered listeners.
         */
        public void loadAttachmentStatus(long messageId, long attachmentId, int statusCode,
                int progress) {
            // Command type 1 is used only for attachment loads.
            MessagingException result = mapStatusToException(statusCode, 1);
            // record progress as percentage
            int exposedProgress = progress;
            // For 36865, progress passes unchanged. For 36864 it is forced to 100. Any other code
            // keeps the given progress and carries the mapped exception.
            switch (statusCode) {
                case 36865:
                    // An out-of-range progress with 36865 is dropped with no listener call. For
                    // example, 36865 with progress 100 is never forwarded; completion arrives only
                    // through 36864.
                    if (progress < 0 || progress >= 100) return;
                    exposedProgress = progress;
                    break;
                case 36864:
                    exposedProgress = 100;
                    break;
                default:
                    break;
            }

            // The account is looked up in the provider on every callback.
            long accountId = Account.getAccountIdForMessageId(mProviderContext, messageId);
            // Listeners run with the mListeners lock held. A listener must not add or remove a
            // Result from inside the callback, because that would change the HashSet during this
            // iteration.
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    listener.loadAttachmentCallback(result, accountId, messageId, attachmentId,
                            exposedProgress);
                }
            }
        }

        /**
         * Callback for message sending status; forwarded to the registered listeners.
         */
        public void sendMessageStatus(long messageId, String subject, int statusCode,
                int progress) {
            // Status has 3 effective values:
            //  IN_PROGRESS, SUCCESS, or error (in which case the error code is the message)
            long accountId = Account.getAccountIdForMessageId(mProviderContext, messageId);
            // Sends use command type 4, the same type as both mailbox sync callbacks.
            MessagingException result = mapStatusToException(statusCode, 4);
            // record progress as percentage
            int exposedProgress = progress;
            switch (statusCode) {
                case 36865:
                    if (progress < 0 || progress >= 100) return;
                    exposedProgress = progress;
                    break;
                case 36864:
                    exposedProgress = 100;
                    break;
                default:
                    EmailLogger.debug("Email/Controller",
                            "sendMessageStatus() - ERR : messageId: " + messageId + " status: "
                            + statusCode);
                    break;
            }

            // Large attachments are reported as the cause of the failure
            if (result != null &&
                    (result.getExceptionType() == 1 ||
                     result.getExceptionType() == 51)) {
                // Only exception types 1 and 51 are checked against the size of the message's
                // attachments.
                EmailContent.Attachment[] attachments =
                    EmailContent.Attachment.restoreAttachmentsWithMessageId(mContext, messageId);
                // The threshold 7340032 is 7 * 1024 * 1024.
                if (AttachmentUtilities.getTotalSizeOfAttachments(attachments) >=
                    7340032L) {
                    // The original exception is kept as both the message text and the cause of the
                    // type 52 exception.
                    result = new MessagingException(52,result.toString(),result);
                }
            }
            // Runs for every update that passes the progress filter, including null results for
            // progress and success, and receives the rewrapped exception. It always runs before
            // any listener is told.
            Message.handleSendError(mProviderContext, result, messageId);
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    listener.sendMailCallback(result, accountId, messageId, exposedProgress);
                }
            }
        }

        /**
         * Callback for mailbox list sync status; forwarded to the registered listeners.
         */
        public void syncMailboxListStatus(long accountId, int statusCode, int progress) {
            // Status has 3 effective values:
            //  IN_PROGRESS, SUCCESS, or error (in which case the error code is the message)
            MessagingException result = mapStatusToException(statusCode, 4);
            // record progress as percentage
            int exposedProgress = progress;
            // Same progress filter as the other callbacks: only 36865 with progress 0..99 passes
            // as-is, and 36864 is reported as 100.
            switch (statusCode) {
                case 36865:
                    if (progress < 0 || progress >= 100) return;
                    exposedProgress = progress;
                    break;
                case 36864:
                    exposedProgress = 100;
                    break;
                default:
                    EmailLogger.debug("Email/Controller",
                            "synxMailboxListStatus() - ERR : accId: " + accountId + " status: "
                            + statusCode);
                    break;
            }

            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    listener.updateMailboxListCallback(result, accountId, exposedProgress);
                }
            }
        }

        /**
         * Callback for mailbox content sync status; forwarded to the registered listeners.
         */
        public void syncMailboxStatus(long mailboxId, int statusCode, int progress) {
            // Status has 3 effective values:
            //  IN_PROGRESS, SUCCESS, or error (in which case the error code is the message)
            MessagingException result = mapStatusToException(statusCode, 4);
            // record progress as percentage
            int exposedProgress = progress;
            switch (statusCode) {
                case 36865:
                    if (progress < 0 || progress >= 100) return;
                    exposedProgress = progress;
                    break;
                case 36864:
                    exposedProgress = 100;
                    break;
                default:
                    EmailLogger.debug("Email/Controller",
                            "synxMailboxStatus() - ERR : mboxId: " + mailboxId + " status: "
                            + statusCode);
                    break;
            }

            // The account id comes from the mailbox row. If that row is gone, nobody is notified.
            Mailbox mbx = Mailbox.restoreMailboxWithId(mProviderContext, mailboxId);
            if (mbx != null) {
                long accountId = mbx.mAccountKey;
                synchronized(mListeners) {
                    for (Result listener : mListeners) {
                        // This path always reports zero new messages and a null list of added
                        // messages.
                        listener.updateMailboxCallback(result, accountId, mailboxId,
                                exposedProgress, 0, null);
                    }
                }
            }
        }

        public void loadMessageStatus(long messageId, int statusCode, int progress)
                throws RemoteException {
            // Command type 0. This switch has no default, so error codes pass their progress
            // through unchanged.
            MessagingException result = mapStatusToException(statusCode, 0);
            // record progress as percentage
            int exposedProgress = progress;
            switch (statusCode) {
                case 36865:
                    if (progress < 0 || progress >= 100) return;
                    exposedProgress = progress;
                    break;
                case 36864:
                    exposedProgress = 100;
                    break;
            }

            long accountId = Account.getAccountIdForMessageId(mProviderContext, messageId);
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    listener.loadMessageForViewCallback(result, accountId, messageId,
                            exposedProgress);
                }
            }
        }

        public void mxLoadMessageStatus(long messageId, int statusCode, int progress)
                throws RemoteException {
            // The mx variant goes through exactly the same mapping and listener path.
            loadMessageStatus(messageId, statusCode, progress);
        }

        public void mxLoadSMIMEStatus(long messageId, int statusCode, int progress)
                throws RemoteException {

            // Uses the same command type as loadMessageStatus. Unlike that path, no account id is
            // looked up or passed on.
            MessagingException result = mapStatusToException(statusCode, 0);

            int exposedProgress = progress;
            switch (statusCode) {
                case 36865:
                    if (progress < 0 || progress >= 100) return;
                    exposedProgress = progress;
                    break;
                case 36864:
                    exposedProgress = 100;
                    break;
                default:
                    break;
            }

            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    listener.loadSMIMEMessageForViewCallback(result, messageId,
                            exposedProgress);
                }
            }
        }

        public void mxSearchMessagesStatus(long accountId, long mailbox, int statusCode,
                ExchangeEmailSearchContent info)  throws RemoteException{
            //This callback updates searchStatus only
            //Update the mailbox data only in the Update mailbox callback
            MessagingException result = mapStatusToException(statusCode, 2);
            // Listeners get the raw status code alongside the mapped exception. With null info,
            // the range and the total are all reported as 0.
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                  if (info == null) {
                  listener.syncOnlineSearchStatus(result, accountId, mailbox,
                          statusCode, 0, 0, 0);
                  } else {
                      // copy the range and the total number of results into the cursor
                      listener.syncOnlineSearchStatus(result, accountId, mailbox,
                              statusCode, info.mResultStartRange, info.mResultEndRange, info.mResultTotalCount);
                  }
                }
            }
        }    

        public void mxLoadSharedResourcesStatus(long accountId, long messageId,
                int statusCode, int errorCode, String fileLocation) throws RemoteException {
        }
    }


    /**
     * Controller results listener.  We wrap this with the same functionality as used by
     * MessagingController.
     *
     */
    public static abstract class Result {

        /**
         * Volatile because it is written under the mListeners lock but read from any thread
         * without it.
         */
        private volatile boolean mRegistered;

        /**
         * Set only by addResultCallback and removeResultCallback, so it reflects membership in
         * this controller's set.
         */
        protected void setRegistered(boolean registered) {
            this.mRegistered = registered;
        }

        protected final boolean isRegistered() {
            return mRegistered;
        }

        /**
         * Callback for updateMailboxList.  Routed to Controller.ServiceCallback.syncMailboxListStatus
         */
        public void updateMailboxListCallback(MessagingException result, long accountId,
                int progress) {
        }

        /**
         * Callback for updateMailbox.  Routed to Controller.ServiceCallback.syncMailboxStatus
         */
        public void updateMailboxCallback(MessagingException result, long accountId,
                long mailboxId, int progress, int numNewMessages, ArrayList<Long> addedMessages) {
        }

        /**
         * Callback for loadMessageForView.  Routed to Controller.ServiceCallback.loadMessageStatus
         **/
        public void loadMessageForViewCallback(MessagingException result, long accountId,
                long messageId, int progress) {
        }

        /**
         * Callback for loadAttachment.  Routed to Controller.ServiceCallback.loadAttachmentStatus
         **/
        public void loadAttachmentCallback(MessagingException result, long accountId,
                long messageId, long attachmentId, int progress) {
        }

        /**
         * Callback for serviceCheckMail
         *
         * @param result
         * @param accountId
         * @param mailboxId
         * @param progress - 0 for "starting", 100 for "finished"
         * @param tag Pass-through value used to differentiate results in callbacks
         */
        public void serviceCheckMailCallback(MessagingException result, long accountId,
                long mailboxId, int progress, long tag) {
        }

        /**
         * Callback for sendMail.  Routed to Controller.ServiceCallback.sendMessageStatus
         **/
        public void sendMailCallback(MessagingException result, long accountId, long messageId,
                int progress) {
        }

        /**
         * Callback for loadSMIMEMessageForView. Routed to Controller.ServiceCallback.mxLoadSMIMEStatus
         **/
        public void loadSMIMEMessageForViewCallback(MessagingException result, long messageId, int progress) {
        }

        /**
         * Callback for mxSearchMessages. Routed to Controller.ServiceCallback.mxSearchMessagesStatus
         **/
        public void syncOnlineSearchStatus(MessagingException result, long accountId,
                long mailbox, int statusCode, int startRange, int endRange, int totalCount) {
        }    

    }

    /**
     * MessageRetrievalListenerBridge is a simple wrapper that reports attachment download progress
     * via the loadAttachmentCallback interface
     */
    public class MessageRetrievalListenerBridge implements Folder.MessageRetrievalListener {
        private final long mMessageId;
        private final long mAttachmentId;
        private final long mAccountId;

        public MessageRetrievalListenerBridge(long messageId, long attachmentId) {
            mMessageId = messageId;
            mAttachmentId = attachmentId;
            // The account is resolved once here, so every progress report from this bridge carries
            // the same account id.
            mAccountId = Account.getAccountIdForMessageId(mProviderContext, mMessageId);
        }

        /**
         * Progress = 0-100; no constraints on when it is called
         */
        public void loadAttachmentProgress(int progress) {
            // The exception is always null; this bridge reports progress only, never failure.
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    listener.loadAttachmentCallback(null, mAccountId, mMessageId, mAttachmentId,
                            progress);
                }
            }
        }

        public void messageRetrieved(com.android.emailcommon.mail.Message message) {
            // Not used at this level.
        }
    }

    /**
     * Forwards MessagingController callbacks to the registered Result listeners.
     */
    public class LegacyListener extends MessagingListener {

        /**
         * A start is reported as progress 0 with a null result.
         */
        @Override
        public void listFoldersStarted(long accountId) {
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    listener.updateMailboxListCallback(null, accountId, 0);
                }
            }
        }

        @Override
        public void listFoldersFailed(long accountId, Exception message) {
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    // send the message forward, if it's a messaging exception
                    if (message instanceof MessagingException) {
                        listener.updateMailboxListCallback((MessagingException)message,
                                accountId, 0);
                    } else {
                        // Only the message text is kept. The original exception is not attached as
                        // the cause.
                        listener.updateMailboxListCallback(new MessagingException(message.getMessage()),
                                accountId, 0);
                    }
                }
            }
        }

        @Override
        public void listFoldersFinished(long accountId) {
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    // Progress 100 with a null result marks completion.
                    listener.updateMailboxListCallback(null, accountId, 100);    // done
                }
            }
        }

        @Override
        public void synchronizeMailboxStarted(long accountId, long mailboxId) {
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    listener.updateMailboxCallback(null, accountId, mailboxId, 0, 0, null);
                }
            }
        }

        /**
         * totalMessagesInMailbox is not forwarded to listeners.
         */
        @Override
        public void synchronizeMailboxFinished(long accountId, long mailboxId,
                int totalMessagesInMailbox, int numNewMessages, ArrayList<Long> addedMessages) {
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    listener.updateMailboxCallback(null, accountId, mailboxId, 100,
                            numNewMessages, addedMessages);
                }
            }
        }

        @Override
        public void synchronizeMailboxFailed(long accountId, long mailboxId, Exception e) {
            MessagingException me;
            if (e instanceof MessagingException) {
                me = (MessagingException) e;
            } else {
                // toString keeps the exception class name along with its message.
                me = new MessagingException(e.toString());
            }
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    // A failure is reported with progress 0, the same as a start, so listeners
                    // tell the two apart by the non-null result.
                    listener.updateMailboxCallback(me, accountId, mailboxId, 0, 0, null);
                }
            }
        }

        @Override
        public void checkMailStarted(Context context, long accountId, long tag) {
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    // Start and failure report mailbox -1; only the finish carries an inbox id.
                    // The tag is passed through unchanged so callers can match results.
                    listener.serviceCheckMailCallback(null, accountId, -1, 0, tag);
                }
            }
        }

        @Override
        public void checkMailFinished(Context context, long accountId, long inboxId, long tag) {
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    listener.serviceCheckMailCallback(null, accountId, inboxId, 100, tag);
                }
            }
        }

        @Override
        public void checkMailFailed(long accountId, Exception e, long tag) {
            MessagingException me;
            if (e instanceof MessagingException) {
                me = (MessagingException) e;
            } else {
                me = new MessagingException(e.toString());
            }
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    listener.serviceCheckMailCallback(me, accountId, -1, 0, tag);
                }
            }
        }

        @Override
        public void loadMessageForViewStarted(long messageId) {
            long accountId = Account.getAccountIdForMessageId(mProviderContext, messageId);
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    listener.loadMessageForViewCallback(null, accountId, messageId, 0);
                }
            }
        }

        @Override
        public void loadMessageForViewFinished(long messageId) {
            long accountId = Account.getAccountIdForMessageId(mProviderContext, messageId);
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    listener.loadMessageForViewCallback(null, accountId, messageId, 100);
                }
            }
        }

        @Override
        public void loadMessageForViewFailed(long messageId, String message) {
            // The failure text is wrapped even when it is null.
            long accountId = Account.getAccountIdForMessageId(mProviderContext, messageId);
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    listener.loadMessageForViewCallback(new MessagingException(message), accountId,
                            messageId, 0);
                }
            }
        }

        @Override
        public void loadAttachmentStarted(long accountId, long messageId, long attachmentId,
                boolean requiresDownload) {
            // Each attachment event goes both to the remote callbacks through the local proxy and
            // to the local listeners. The proxy is a local Stub call, so it is not expected to
            // throw RemoteException.
            try {
                mCallbackProxy.loadAttachmentStatus(messageId, attachmentId,
                        36865, 0);
            } catch (RemoteException e) {
                // this should never happen; local API
            }
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    listener.loadAttachmentCallback(null, accountId, messageId, attachmentId, 0);
                }
            }
        }

        @Override
        public void loadAttachmentFinished(long accountId, long messageId, long attachmentId) {
            try {
                mCallbackProxy.loadAttachmentStatus(messageId, attachmentId,
                        36864, 100);
            } catch (RemoteException e) {
                // this should never happen; local API
            }
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    listener.loadAttachmentCallback(null, accountId, messageId, attachmentId, 100);
                }
            }
        }

        @Override
        public void loadAttachmentFailed(long accountId, long messageId, long attachmentId,
                MessagingException me, boolean background) {
            try {
                // The remote code is 36881 unless the cause is an IOException, which gives 36896.
                // Through mapStatusToException these become exception types 15 and 1.
                int type = 36881;
                if (me != null) {
                    if (me.getCause() instanceof IOException) {
                        type = 36896;
                    }
                }
                mCallbackProxy.loadAttachmentStatus(messageId, attachmentId, type, 0);
            } catch (RemoteException e) {
                // this should never happen; local API
            }
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    // Background loads give local listeners a null exception, so a failure there
                    // looks like progress 0. The remote broadcast above still carries the failure
                    // code.
                    listener.loadAttachmentCallback(background ? null : me, accountId, messageId,
                            attachmentId, 0);
                }
            }
        }

        /**
         * The send callbacks lock this listener first and then mListeners; any other code taking
         * both must use the same order.
         */
        @Override
        public synchronized void sendPendingMessagesStarted(long accountId, long messageId) {
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    listener.sendMailCallback(null, accountId, messageId, 0);
                }
            }
        }

        @Override
        public synchronized void sendPendingMessagesCompleted(long accountId) {
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    // Completion is account-wide, so the message id is -1.
                    listener.sendMailCallback(null, accountId, -1, 100);
                }
            }
        }

        @Override
        public synchronized void sendPendingMessagesFailed(long accountId, long messageId,
                Exception reason) {
            MessagingException me;
            if(reason instanceof MessagingException) {
                me = (MessagingException)reason;
            } else {
                me = new MessagingException(reason.toString());
            }
            EmailLogger.debug("Email/Controller", "sendPendingMessagesFailed() : msgId: "
                    + messageId + " status: " + me.getExceptionType()
                    + " accountId: " + accountId);
            // As in sendMessageStatus, the send error is recorded before listeners are notified.
            Message.handleSendError(mProviderContext, me, messageId);
            synchronized(mListeners) {
                for (Result listener : mListeners) {
                    listener.sendMailCallback(me, accountId, messageId, 0);
                }
            }
        }

    }

    protected Controller(Context _context) {
        // Listeners that need a long-lived context get the application context; provider access
        // uses the context as given.
        mContext = _context.getApplicationContext();
        mProviderContext = _context;
        // The listener is added once here and is removed only by cleanupForTest.
        mLegacyController = MessagingController.getInstance(mProviderContext, this);
        mLegacyController.addListener(mLegacyListener);
        // Register handling of various system messages
        addResultCallback(new PersistentSyncErrorResultNotifier(mContext));
        addResultCallback(SyncManagerResultNotifier.getInstance(mContext));
    }

    /**
     * Inject a different context for provider access (e.g. getContentResolver().query()).
     */
    public void setProviderContext(Context providerContext) {
        mProviderContext = providerContext;
    }

    /**
     * Only the first caller's context is used; later arguments are ignored.
     */
    public synchronized static Controller getInstance(Context _context) {
        if (sInstance == null) {
            sInstance = new Controller(_context);
        }
        return sInstance;
    }

    /**
     * For testing only:  Replace the singleton instance with the given controller.
     */
    public synchronized static void injectMockControllerForTest(Controller mockController) {
        // The replaced instance keeps its legacy listener registered.
        sInstance = mockController;
    }

    public void addResultCallback(Result listener) {
        synchronized(mListeners) {
            // The flag and the membership change together under the same lock, so isRegistered
            // matches the set.
            listener.setRegistered(true);
            mListeners.add(listener);
        }
    }

    public void removeResultCallback(Result listener) {
        synchronized(mListeners) {
            listener.setRegistered(false);
            mListeners.remove(listener);
        }
    }

    public Collection<Result> getResultCallbacksForTest() {
        // Returns the live set, not a copy. Callers must iterate it under its lock.
        return mListeners;
    }

    /**
     * Delete all messages in the attachment mailboxes, along with their attachment files.
     */
    public void deleteAttachmentMessages() {
        // Type 257 is the type getAttachmentMailbox gives the attachment mailbox.
        ContentResolver resolver = mProviderContext.getContentResolver();
        // Find all mailboxes of the correct type
        Cursor c = null;
        try {
            c = resolver.query(Mailbox.CONTENT_URI, Mailbox.ID_PROJECTION,
                    "type=257", null, null);
            // Loop through, deleting attachment files and messages
            while (c.moveToNext()) {
                // Attachment files are deleted before the message rows of each mailbox.
                long mailboxId = c.getLong(0);
                //(delete attachment files)
                AttachmentUtilities.deleteAllMailboxAttachmentFiles(mProviderContext,
                        0, mailboxId);
                // Now delete the messages
                resolver.delete(Message.CONTENT_URI,
                        "mailboxKey=?",
                        new String[] {Long.toString(mailboxId)});
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Loads a Mailbox matching the specified selection
     * @param selection The selection to use, for selecting a single Mailbox
     * @return A Mailbox object or null
     */
    private Mailbox getGlobalMailboxWhere(String selection) {
        // Only the first matching row is returned, so the selection should match a single mailbox.
        Cursor c = mProviderContext.getContentResolver().query(Mailbox.CONTENT_URI,
                Mailbox.CONTENT_PROJECTION, selection, null, null);
        try {
            if (c.moveToFirst()) {
                Mailbox m = new Mailbox();
                m.restore(c);
                return m;
            }
        } finally {
            // The cursor is closed even if restore throws.
            c.close();
        }
        return null;
    }
    /**
     * Returns the global attachment mailbox, creating it if necessary.
     * @return the attachment mailbox
     */
    public Mailbox getAttachmentMailbox() {
        // If missing, the attachment mailbox is created hidden, with no account (key 0) and sync
        // interval -1.
        Mailbox m =
            getGlobalMailboxWhere("type=257");
        if (m == null) {
            m = new Mailbox();
            m.mAccountKey = 0;
            m.mServerId = "__attachment_mailbox__";
            m.mFlagVisible = false;
            m.mDisplayName = "__attachment_mailbox__";
            m.mSyncInterval = -1;
            m.mType = 257;
            m.save(mProviderContext);
        }
        return m;
    }
    
    public Mailbox getSearchMailbox(long acctId) {
        // The per-account search mailbox is type 8, hidden, with flags 8 and no parent (-1).
        Mailbox m = Mailbox.restoreMailboxOfType(mContext, acctId, 8);
        if (m == null) {
            m = new Mailbox();
            m.mAccountKey = acctId;
            m.mServerId = "__search_mailbox__";
            m.mFlagVisible = false;
            m.mDisplayName = "__search_mailbox__";
            m.mSyncInterval = -1;
            m.mType = 8;
            m.mFlags = 8;
            m.mParentKey = -1;
            m.save(mProviderContext);
        }
        return m;
    }

    /**
     * Request termination of pending commands for an account.
     * @param accountId The account that must terminate
     */
    public void abortAllPendingRequestsForAccount(long accountId) {
        // Only MessagingController accounts queue commands here; for service accounts this does
        // nothing.
        if (isMessagingController(accountId)) {
            mLegacyController.abortCommandsFromAccount(accountId);
        }
    }

    /**
     * Parse a message from the given URI and save it into the attachment mailbox.
     * @return the saved message, or null if it could not be loaded
     */
    public Message loadMessageFromUri(Uri uri) {
        // Parsed messages are stored in the attachment mailbox under account 0.
        Mailbox mailbox = getAttachmentMailbox();
        if (mailbox == null) {
            return null;
        }
        try {
            // A missing URI target returns null.
            InputStream is = mProviderContext.getContentResolver().openInputStream(uri);
            try {
                // The current time makes each generated server id differ from earlier ones.
                Pop3Store.Pop3Message pop3Message = new Pop3Store.Pop3Message(
                        "__attachment_message__" + System.currentTimeMillis(), null);
                pop3Message.parse(is);
                Message msg = new Message();
                LegacyConversions.updateMessageFields(msg, pop3Message, 0, mailbox.mId);
                // Saving first assigns msg.mId, which the copy and the final re-read both depend
                // on.
                msg.save(mProviderContext);
                mLegacyController.copyOneMessageToProvider(pop3Message, msg, 1, mProviderContext);
                return Message.restoreMessageWithId(mProviderContext, msg.mId);
            } catch (MessagingException | IOException e) {
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // Ignore close failure
                    }
                }
            }
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public void serviceLogging(int debugFlags) {
        // Always targets the exchange service, whatever accounts exist.
        IEmailService service = EmailServiceUtils.getExchangeService(mContext, mServiceCallback);
        try {
            service.setLogging(debugFlags);
        } catch (RemoteException e) {
            EmailLogger.warn("Email/Controller", "serviceLogging() RemoteException", e);
        }
    }

    /**
     * Request a refresh of the mailbox list for an account.
     */
    public void updateMailboxList(final long accountId) {
        Utility.runAsync(new Runnable() {
            @Override
            public void run() {
                // Runs off the caller's thread, so the caller gets no result or exception.
                doUpdateMailboxList(accountId);
            }
        });
    }

    /**
     * Like {@link #updateMailboxList}, but skipped while automatic sync is blocked.
     */
    public void updateMailboxListNotRequestedByUser(final long accountId) {
        Utility.runAsync(new Runnable() {
            @Override
            public void run() {
                // The block is checked when the task runs, not when it is queued.
                if (!MotorolaController.isAutomaticSyncBlocked(mContext, accountId)) {
                    doUpdateMailboxList(accountId);
                }
            }
        });
    }

    private void doUpdateMailboxList(long accountId) {
        // A null service means the account is handled by MessagingController.
        IEmailService service = getServiceForAccount(accountId);
        if (service != null) {
            try {
                service.updateFolderList(accountId);
            } catch (RemoteException e) {
                EmailLogger.warn("Email/Controller",
                        "doUpdateMailboxList() accountId: " + accountId + " RemoteException", e);
            }
        } else {
            // MessagingController implementation
            mLegacyController.listFolders(accountId, mLegacyListener);
        }
    }

    /**
     * Check mail for an account.  Service-based accounts report completion for each mailbox
     * marked to sync; others are checked through MessagingController.
     */
    public void serviceCheckMail(final long accountId, final long tag) {
        Utility.runAsync(new Runnable() {
            @Override
            public void run() {
                IEmailService service = getServiceForAccount(accountId);
                if (service != null) {
                    // For service accounts, no check is started here. Each mailbox marked to sync
                    // is reported finished at once, or a single finish with mailbox -1 is reported
                    // if none are marked.
                    long[] mailboxIds = Mailbox.getMailboxIdsMarkedToSync(accountId, mContext);
                    if (mailboxIds.length == 0) {
                        mLegacyListener.checkMailFinished(mContext, accountId, -1, tag);
                    } else {
                        int pos = 0;
                        while (pos < mailboxIds.length) {
                            mLegacyListener.checkMailFinished(mContext, accountId,
                                    mailboxIds[pos], tag);
                            pos++;
                        }
                    }
                } else if (MotorolaController.isAutomaticSyncBlocked(mContext, accountId)) {
                    // Blocked legacy accounts are handed to processCheckMailBlocked instead of
                    // being checked.
                    mLegacyController.processCheckMailBlocked(accountId, tag);
                } else {
                    mLegacyController.checkMail(accountId, tag, mLegacyListener);
                }
            }
        });
    }

    /**
     * Request a sync of a mailbox.  Automatic syncs are skipped while blocked.
     */
    public void updateMailbox(final long accountId, final long mailboxId,
            final boolean userRequest) {
        if (userRequest) {
            EmailLogger.debug("Email/Controller",
                    "*** Manual sync triggered by the user, accountId=" + accountId
                    + " mailboxId=" + mailboxId);
        }
        Utility.runAsync(new Runnable() {
            @Override
            public void run() {
                // && binds tighter than ||. So a negative mailbox id always ends at once with zero
                // new messages, even for user requests.
                if (!userRequest && MotorolaController.isAutomaticSyncBlocked(mContext, accountId)
                        || mailboxId < 0) {
                    mLegacyListener.synchronizeMailboxFinished(accountId, mailboxId, 0, 0, null);
                } else {
                    IEmailService service = getServiceForAccount(accountId);
                    if (service != null) {
                        try {
                            service.startSync(mailboxId, userRequest);
                        } catch (RemoteException e) {
                            EmailLogger.warn("Email/Controller",
                                    "updateMailbox() accountId: " + accountId + " RemoteException",
                                    e);
                        }
                    } else {
                        // MessagingController implementation; search mailboxes are not synced
                        Account account = Account.restoreAccountWithId(mProviderContext, accountId);
                        Mailbox mailbox = Mailbox.restoreMailboxWithId(mProviderContext, mailboxId);
                        // Search mailboxes (type 8) are never synced through MessagingController.
                        if (account != null && mailbox != null && mailbox.mType != 8) {
                            mLegacyController.synchronizeMailbox(account, mailbox,
                                    mLegacyListener, false);
                        }
                    }
                }
            }
        });
    }

    public void resetVisibleLimits() {
    }

    public void loadMoreMessages(final long mailboxId) {
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Mailbox mailbox = Mailbox.restoreMailboxWithId(mProviderContext, mailboxId);
                if (mailbox == null) {
                    return;
                } else if (mailbox.mType == 8) {
                    // Let the search handle basic offset processing
                    try {
                        // Search mailboxes page by advancing the stored search offset instead of
                        // raising the visible limit.
                        searchMore(mailbox.mAccountKey);
                    } catch (MessagingException e) {
                        // There are no return codes, so we don't do anything here...
                    }
                } else {
                    Account account =
                        Account.restoreAccountWithId(mProviderContext, mailbox.mAccountKey);
                    if (account == null) {
                        return;
                    }

                    EmailLogger.debug("Email/Controller",
                            "*** Load more messages triggered by the user, accountId="
                            + account.mId + " mailboxId=" + mailboxId);

                    // Increase visible limit for this mailbox & sync
                    ContentValues cv = new ContentValues();
                    // The provider adds 25 to visibleLimit.
                    cv.put("field", "visibleLimit");
                    cv.put("add", Integer.valueOf(25));
                    Uri uri = ContentUris.withAppendedId(Mailbox.ADD_TO_FIELD_URI, mailboxId);
                    mProviderContext.getContentResolver().update(uri, cv, null, null);
                    // The in-memory copy is bumped to match, e.g. 25 becomes 50, so the sync below
                    // uses the new limit without re-reading the row.
                    mailbox.mVisibleLimit += 25;
                    // Passes true here, whereas updateMailbox passes false.
                    mLegacyController.synchronizeMailbox(account, mailbox, mLegacyListener, true);
                }
            }
        });
    }

    public void deleteAttachment(long attachmentId) {
        ContentResolver resolver = mProviderContext.getContentResolver();
        Uri uri = ContentUris.withAppendedId(EmailContent.Attachment.CONTENT_URI, attachmentId);
        // Only the attachment row is deleted here.
        resolver.delete(uri, null, null);
    }

    public void deleteMessage(final long messageId) {
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                deleteMessageSync(messageId);
            }
        });
    }

    /**
     * Delete a single message by moving it to the trash, or really deleting it if it's already
     * in trash or is a drafts message.
     * This function has no callback, no result reporting, because the desired outcome
     * is reflected entirely by changes to one or more cursors.
     */
    /* package */ void deleteMessageSync(long messageId) {
        // If the message has no account, nothing happens.
        Account account = Account.getAccountForMessageId(mProviderContext, messageId);
        if (account != null) {
            long accountId = account.mId;
            // Find or create the trash mailbox
            long trashMailboxId =
                findOrCreateMailboxOfType(accountId, 6);
            // Trash is found or created before the message's mailbox is looked up, so it exists
            // even when that lookup fails.
            Mailbox mailbox = Mailbox.getMailboxForMessageId(mProviderContext, messageId);
            if (mailbox != null) {
                // Delete the attachment files of the message
                AttachmentUtilities.deleteAllAttachmentFiles(mProviderContext, accountId,
                        messageId);
                // Move the message to Trash
                Uri uri = ContentUris.withAppendedId(Message.SYNCED_CONTENT_URI, messageId);
                ContentResolver resolver = mProviderContext.getContentResolver();
                // A message already in Trash, or in Drafts (type 3), is deleted outright. Any
                // other message is moved by changing its mailboxKey.
                if ((mailbox.mId == trashMailboxId) || (mailbox.mType == 3)) {
                    resolver.delete(uri, null, null);
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("mailboxKey", trashMailboxId);
                    resolver.update(uri, cv, null, null);
                }
                // Service runs automatically, MessagingController needs a kick
                if (isMessagingController(account)) {
                    // Service accounts pick up the change on their own; MessagingController
                    // accounts need their pending actions run.
                    mLegacyController.processPendingActions(accountId);
                }
            }
        }
    }

    /**
     * Set/clear the unread status of a message
     *
     * @param messageId the message to update
     * @param isRead the new value for the isRead flag
     */
    public EmailAsyncTask<Void, Void, Void> setMessageRead(final long messageId,
            final boolean isRead) {
        return EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("flagRead", isRead);
                updateMessageSync(messageId, values);
            }
        });
    }

    /**
     * Update a message using the {@link Message#SYNCED_CONTENT_URI} URI.
     */
    final void updateMessageSync(long messageId, ContentValues values) {
        // The change is written through the synced URI.
        Uri uri = ContentUris.withAppendedId(Message.SYNCED_CONTENT_URI, messageId);
        mProviderContext.getContentResolver().update(uri, values, null, null);

        // Service runs automatically, MessagingController needs a kick
        long accountId = Account.getAccountIdForMessageId(mProviderContext, messageId);
        // The pending-actions kick is skipped when the account lookup yields -1.
        if (accountId != -1 && isMessagingController(accountId)) {
            mLegacyController.processPendingActions(accountId);
        }
    }

    /**
     * Set/clear the favorite status of a message
     *
     * @param messageId the message to update
     * @param isFavorite the new value for the isFavorite flag
     */
    public EmailAsyncTask<Void, Void, Void> setMessageFavorite(final long accountId,
            final long messageId, final boolean isFavorite) {
        return EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                // Server-side flag changes happen only for service accounts with a known account
                // id. The flagFavorite column below is updated in every case.
                if(accountId != -1) {
                    IEmailService eas = getServiceForAccount(accountId);
                    if (eas != null) {
                        Context ctx = mContext;
                        if (isFavorite) {
                            FlagsHelper.flagSet(ctx, messageId);
                        } else {
                            FlagsHelper.flagClear(ctx, messageId);
                        }
                    }
                }
                setMessageBooleanSync(messageId, "flagFavorite", isFavorite);
            }
        });
    }

    /**
     * Set/clear boolean columns of a message
     *
     * @param messageId the message to update
     * @param columnName the column to update
     * @param columnValue the new value for the column
     */
    private void setMessageBooleanSync(final long messageId, final String columnName,
            final boolean columnValue) {
        ContentValues cv = new ContentValues();
        cv.put(columnName, columnValue);
        updateMessageSync(messageId, cv);
    }

    public void searchMore(long accountId) throws MessagingException {
    	// Without a stored search for the account, nothing happens. The stored params are changed
    	// in place; for example, offset 0 with limit 20 becomes 20.
    	SearchParams params = sSearchParamsMap.get(accountId);
    	if (params != null) {
    		params.mOffset += params.mLimit;
    		searchMessages(accountId, params);
    	}
    }

    public int searchMessages(long accountId, final SearchParams searchParams)
        throws MessagingException {
    	Mailbox searchMailbox =
    		getSearchMailbox(accountId);
    	if (searchMailbox == null) {
    		return 0;
    	} else {
    		final long searchMboxId = searchMailbox.mId;
    		// Keep track of offset in SearchParams so we know how many results to get back and also
    		// know whether or not to purge previous search results
    		sSearchParamsMap.put(accountId, searchParams);
			// Offset 0 marks a new search: earlier results are removed and the mailbox is renamed
			// to the filter. Later pages keep what is already there.
			if (searchParams.mOffset == 0) {
				// Delete existing contents of search mailbox
				ContentResolver resolver = mContext.getContentResolver();
				long searchId = searchMailbox.mId;
				// The selection is built by concatenating a numeric id.
				resolver.delete(Message.CONTENT_URI, "mailboxKey=" + searchId, null);
				ContentValues cv = new ContentValues();
				// For this case only, we'll set the displayName of the mailbox to the name that
				// will be displayed in the results list
				cv.put("displayName", searchParams.mFilter);
				resolver.update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, searchId), cv, null,
						null);
			}
    		IEmailService eas = getServiceForAccount(accountId);
    		if (eas != null) {
    			try {
    				// The service's return value is passed through to the caller.
    				return
    				eas.searchMessages(accountId, searchParams, searchMboxId);
    			} catch (RemoteException e) {
    				EmailLogger.error("Email/Controller",
                            "searchMessages() accountId: " + accountId + " RemoteException", e);
    				return 0;
    			}
    		} else {
    			// Handle other (IMAP) services here
    			Mailbox inboxMailbox =
    				Mailbox.restoreMailboxWithId(mContext, searchParams.mMailboxId);
    			// The legacy search needs the mailbox named in searchParams.mMailboxId; without
    			// it, 0 is returned.
    			if (inboxMailbox == null) {
    			    EmailLogger.error("Email/Controller",
    			            "searchMessages() Unable to find mailbox " + searchParams.mMailboxId
    			            + " to search in with " + searchParams);
                    return 0;
    			}
                EmailLogger.debug("Email/Controller",
                        "searchMessages() Search: " + searchParams.mFilter);
    			return mLegacyController.searchMailbox(accountId, searchParams, searchMboxId);
    		}
    	}
    }

    public void sendMeetingResponse(long messageId, int response) {
        // Accounts without a service ignore the response.
        IEmailService service = getServiceForMessage(messageId);
        if (service != null) {
            // IMAP and POP will not have services
            try {
                service.sendMeetingResponse(messageId, response);
            } catch (RemoteException e) {
                EmailLogger.error("Email/Controller",
                        "sendMeetingResponse() RemoteException", e);
            }
        }
    }

    /**
     * If the attachment row is gone, no callback is sent.
     */
    public void loadAttachment(long attachmentId, long messageId, long accountId) {
        // Load the attachment
        EmailContent.Attachment attach =
            EmailContent.Attachment.restoreAttachmentWithId(mProviderContext, attachmentId);
        if (attach != null) {
            // If the attachment is already here, report it as loading and then as loaded,
            // since the callback will expect that
            if (Utility.attachmentExists(mProviderContext, attach)) {
                synchronized (mListeners) {
                    for (Result listener : mListeners) {
                        // A file that is already present is reported as 0 and then 100,
                        // synchronously, on the caller's thread.
                        listener.loadAttachmentCallback(null, accountId, messageId,
                                attachmentId, 0);
                    }
                    for (Result listener : mListeners) {
                        listener.loadAttachmentCallback(null, accountId, messageId,
                                attachmentId, 100);
                    }
                }
            } else {
                // Flag the attachment as requested for download by the user
                ContentValues val = new ContentValues();
                // ORs in bit 2 and keeps the other flags; for example, 1 becomes 3. No download is
                // started here.
                val.put("flags",
                		attach.mFlags | 2);
                attach.update(mProviderContext, val);
            }
        }
    }

    public void loadFullMessage(long messageId) {
        loadMessageForView(messageId);
    }

    /**
     * Request that a message's body be loaded. If there is a service for the account, we
     * use it. Otherwise, fall back to MessagingController's loadMessageForView.
     */
    public void loadMessageForView(final long messageId) {
        // Service accounts are told progress 0 synchronously and then call mxLoadMore on the
        // caller's thread. Later progress arrives through ServiceCallback.loadMessageStatus.
        IEmailService service = getServiceForMessage(messageId);
        if (service != null) {
            long accountId = Account.getAccountIdForMessageId(mProviderContext, messageId);
            synchronized (mListeners) {
                for (Result listener : mListeners) {
                    listener.loadMessageForViewCallback(null, accountId, messageId, 0);
                }
            }
            try {
                service.mxLoadMore(messageId);
            } catch (RemoteException e) {
                EmailLogger.error("Email/Controller",
                        "loadMessageForView() accountId: " + accountId + " RemoteException", e);
            }
        } else {
            // There's no service, so we call the MessagingController API,
            // which does provide callbacks during message load.
            Utility.runAsync(new Runnable() {
                @Override
                public void run() {
                    mLegacyController.loadMessageForView(messageId, mLegacyListener);
                }
            });
        }
    }
    /**
     * Request that the S/MIME content of a message be loaded.  Only service-based
     * accounts are handled.
     */
    public void loadSMIMEMessageForView(long messageId) {
        // Accounts without a service get no callback at all.
        IEmailService service = getServiceForMessage(messageId);
        if (service != null) {
            // IMAP and POP will not have services
            synchronized (mListeners) {
                for (Result listener : mListeners) {
                    listener.loadSMIMEMessageForViewCallback(null, messageId, 0);
                }
            }
            try {
                // Only a RemoteException is caught. Anything else thrown by the authentication
                // check propagates, and mxLoadSMIME is then not called.
                CACAuthenticationService.checkCACAuthentication(mContext, messageId,
                        4194304);
                service.mxLoadSMIME(messageId);
            } catch (RemoteException e) {
                EmailLogger.error("Email/Controller",
                        "loadSMIMEMessageForView() accountId: "
                        + Account.getAccountIdForMessageId(mContext, messageId)
                        + " RemoteException", e);
            }
        }
    }

    /**
     * Returns 0 when there is no service or on any exception, which callers cannot tell apart from
     * a service result of 0.
     */
    public int addFolder(Context context, long accountId, long parentMailboxId,
            String displayName, int mailboxType) {
        IEmailService eas = getServiceForAccount(accountId);
        if (eas != null) {
            try {
                return eas.mxCreateFolder(accountId, parentMailboxId, displayName, mailboxType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }
    
    public int renameFolder(Context context, long accountId, long mailboxId, String displayName) {
        IEmailService eas = getServiceForAccount(accountId);
        if (eas != null) {
            try {
                return eas.mxRenameFolder(accountId, mailboxId, displayName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    public int deleteFolder(Context context, long accountId, long mailboxId, boolean moveToTrash) {
        IEmailService eas = getServiceForAccount(accountId);
        if (eas != null) {
            try {
                return eas.mxDeleteFolder(accountId, mailboxId, moveToTrash);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }    

    public void saveToMailbox(Message msg, int mailboxType) {
        // 1. Find appropriate mailbox
        long accountId = msg.mAccountKey;
        // A negative account id or type gives -1, and the message is then saved with mailbox -1.
        long mbxId = findOrCreateMailboxOfType(accountId, mailboxType);
        msg.mMailboxKey = mbxId;

        // 2. Save away
        msg.save(mProviderContext);
    }

    /**
     * Look for a specific system mailbox, creating it if necessary, and return its mailbox id.
     *
     * @param accountId the account in which the mailbox should be found/created
     * @param mailboxType the mailbox type for drafts, outbox, etc.
     * @return the id of the mailbox, or -1 if illegal arguments.
     */
    public synchronized long findOrCreateMailboxOfType(long accountId, int mailboxType) {
        // Synchronized, so two callers of this method cannot both miss the mailbox and both create
        // it.
        long mbxId = -1;
        if (accountId < 0 || mailboxType < 0) {
            return mbxId;
        }
        // See if we already have the requested mailbox
        mbxId = Mailbox.findMailboxOfType(mProviderContext, accountId, mailboxType);
        // If not found, create the mailbox here
        if (mbxId == -1) {
            mbxId = createMailbox(accountId, mailboxType);
        }
        return mbxId;
    }

    /**
     * Returns server name of a mailbox.
     * @param context used for getting string resources.
     * @param mailboxType type of mailbox.
     * @return server name of a mailbox specified by mailboxType.
     */
    public static String getMailboxServerName(Context context, int mailboxType) {
        // Unknown types get an empty server name.
        int resid = -1;
        switch (mailboxType) {
            case 0: resid = R.string.mailbox_name_server_inbox; break;
            case 4: resid = R.string.mailbox_name_server_outbox; break;
            case 5: resid = R.string.mailbox_name_server_sent; break;
            case 6: resid = R.string.mailbox_name_server_trash; break;
            case 3: resid = R.string.mailbox_name_server_drafts; break;
            case 7: resid = R.string.mailbox_name_server_junk; break;
        }
        return (resid != -1) ? context.getString(resid) : "";
    }

    /**
     * Create and save a system mailbox of the given type.
     *
     * @param accountId
     * @param mailboxType
     * @return the id of the new mailbox
     * @throws RuntimeException if reject creating mailbox (parameters, accountId are wrong)
     */
    @VisibleForTesting
    long createMailbox(long accountId, int mailboxType) {
        // Stop here and throw an exception to interrupt the current task parent thread, if
        // this method is called with illegal arguments.
        if (accountId < 0 || mailboxType < 0) {
            // findOrCreateMailboxOfType checks these bounds first, so this exception is reached
            // only through direct calls.
            String mes = "createMailbox() Invalid arguments, accountId: " + accountId
                + " mailboxType: " + mailboxType;
            EmailLogger.debug("Email/Controller", mes);
            throw new RuntimeException(mes);
        }
        Mailbox box =
            Mailbox.newSystemMailbox(
                accountId, mailboxType, getMailboxServerName(mContext, mailboxType));
        box.save(mProviderContext);
        return box.mId;
    }

    /**
     * Send the pending messages of an account through MessagingController.
     */
    private void sendPendingMessagesSmtp(final long accountId) {
        // The account is loaded and the Sent mailbox created on the caller's thread. Only the
        // sending itself runs asynchronously.
        final Account account = Account.restoreAccountWithId(mProviderContext, accountId);
        if (account == null) return;
        final long sentboxId = findOrCreateMailboxOfType(accountId, 5);
        Utility.runAsync(new Runnable() {
            @Override
            public void run() {
                mLegacyController.sendPendingMessages(account, sentboxId,
                        mLegacyListener);
            }
        });
    }

    /**
     * Attempt to send any unsent mail.  This is a protocol-independent entry, to enqueue a
     * service-based request to send mail.
     */
    public void sendPendingMessages(final long accountId) {
        // Outbox messages are prepared before the send starts, in the same background task.
        new EmailAsyncTask<Void, Void, Void> (null /* no cancel support yet */) {
            @Override
            protected Void doInBackground(Void... params) {
                MotorolaController controller = MotorolaController.getInstance(mContext);
                controller.prepareOutboxMessagesForSending(accountId);
                sendPendingMessagesImpl(accountId);
                return null;
            }

        }.executeParallel();
    }

    private void sendPendingMessagesImpl(final long accountId) {
        // Without an Outbox, nothing is sent and no callback fires.
        long outboxId = Mailbox.findMailboxOfType(mProviderContext, accountId, 4);
        if (outboxId != -1) {
            IEmailService service = getServiceForAccount(accountId);
            if (service != null) {
                // Service implementation; sync the Outbox
                try {
                    // Service accounts send by syncing the Outbox as a user request.
                    service.startSync(outboxId, true);
                } catch (RemoteException e) {
                    EmailLogger.warn("Email/Controller",
                            "sendPendingMessagesImpl() accountId: " + accountId + " RemoteException",
                            e);
                }
            } else {
                // MessagingController implementation
                sendPendingMessagesSmtp(accountId);
            }
        }
    }

    private IEmailService getServiceForMessage(long messageId) {
        Message msg = Message.restoreMessageWithId(mProviderContext, messageId);
        return msg == null ? null : getServiceForAccount(msg.mAccountKey);
    }

    public final IEmailService getServiceForAccount(long accountId) {
        // Every account that is not pop3, imap or hux_imap, including one with no protocol, is
        // sent to the exchange service.
        return isMessagingController(accountId) ? null : getExchangeEmailService();
    }

    private IEmailService getExchangeEmailService() {
        return EmailServiceUtils.getExchangeService(mContext, mServiceCallback);
    }

    public boolean isMessagingController(Account acct) {
        return (acct == null) ? false : isMessagingController(acct.mId);
    }

    /**
     * The first answer is cached for the account's lifetime. Two concurrent first lookups both
     * query the provider and store the same value.
     */
    public boolean isMessagingController(long accountId) {
        Boolean lookup = mLegacyControllerMap.get(accountId);
        if (lookup == null) {
            String protocol = Account.getProtocol(mProviderContext, accountId);
            // pop3, imap, hux_imap are handled by legacy controller
            lookup = "pop3".equals(protocol) || "imap".equals(protocol) || "hux_imap".equals(protocol);
            mLegacyControllerMap.put(accountId, lookup);
        }
        return lookup;
    }

    /**
     * Delete the selected account in the background.
     * @param accountId the id of the account to delete
     */
    public void deleteAccount(final long accountId) {
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                deleteAccountSync(accountId, mProviderContext);
            }
        });
    }

    /**
     * Do the work of deleting an account: its store, synced data and the account itself.
     * @param accountId The account to delete
     */
    public void deleteAccountSync(long accountId, Context context) {
    	try {
    	    EmailLogger.debug("Email/Controller", "deleteAccountSync() accountId: " + accountId);
    		// The cached protocol decision is dropped first, so a later account with this id is
    		// looked up again.
    		mLegacyControllerMap.remove(accountId);

            if (HuxUtils.isHuxEnabled()) {
                HuxUtils.accountDeleted(accountId);
            }

    		Account acct = Account.restoreAccountWithId(context, accountId);
    		if (acct != null) {
    	        EmailLogger.debug("Email/Controller", "deleteAccountSync(): chkpoint #1.1, store.delete() ...");
    			// The order is: store, then synced data, then the account row and its system
    			// account, then backup and service updates.
    			Store store = Store.removeInstance(acct, context);

    			if (store != null) {
    			    store.delete(acct);
    			}
    			deleteSyncedDataSync(accountId);

    			Uri uri = ContentUris.withAppendedId(Account.CONTENT_URI, accountId);
    			context.getContentResolver().delete(uri, null, null);
    			MailService.removeAccountManagerAccount(context, acct);
    			// Tests skip everything after the system account.
    			if (!mInUnitTests) {
    				AccountBackupRestore.backup(context);
    				SecurityPolicy.getInstance(context).reducePolicies();

					Email.setServicesEnabledSync(context);
					// This call is intended to trigger a UI update, which isn't needed when mocking
					Email.setNotifyUiAccountsChanged(true);
					MailService.actionReschedule(context);
				}
    		}
    	} catch (Exception e) {
    	    // Any exception ends the remaining steps and is only logged.
    	    EmailLogger.warn("Email/Controller", "deleteAccountSync() Exception while deleting account "
    	            + accountId, e);
    	}
    }

    /**
     * Delete the synced data of the selected account
     *
     * @param accountId The account to clean
     */
    public void deleteSyncedDataSync(long accountId) {
        // Any exception here is only logged, so the caller always continues.
        try {
            // Delete all attachment and message files first
            AttachmentUtilities.deleteAllAccountAttachmentFiles(mProviderContext, accountId);
            // Delete all Message, Updates and Deletes associated with this
            // account
            ContentResolver resolver = mProviderContext.getContentResolver();
            // Mailboxes of type 68 survive, and the update below clears their sync keys.
            String accountIdString = Long.toString(accountId);
            // Delete mailboxes (except those of type 68) using the quick delete URI
            resolver.delete(Mailbox.QUICK_DELETE_URI,
                    "accountKey=? AND type!=68", new String[] { accountIdString });
            // Delete all messages of the account
            resolver.delete(Message.CONTENT_URI, "accountKey=?",
                    new String[] { accountIdString });
            // Delete sync keys here, to make restarting sync clean
            ContentValues cv = new ContentValues();
            cv.putNull("syncKey");
            resolver.update(Account.CONTENT_URI, cv, "_id =?",
                    new String[] { accountIdString });
            // The same values object is reused, so it must be cleared before the second update.
            cv.clear();
            cv.putNull("syncKey");
            resolver.update(Mailbox.CONTENT_URI, cv, "accountKey=?",
                    new String[] {accountIdString});

            // Delete PIM data (contacts, calendar) for this account
            IEmailService eas = getServiceForAccount(accountId);
            if (eas != null) {
                // Only service accounts have PIM data to delete.
                eas.deleteAccountPIMData(accountId);
            }
        } catch (Exception e) {
            // Ignore, as the possibility exists that the account has been deleted already
            EmailLogger.warn("Email/Controller", "deleteSyncedDataSync() Exception while deleting account "
                    + accountId + " synced data", e);
        }
    }

    /**
     * Store the out of office settings of an account through its service.
     * @return the service result, or 6 if there is no service or the call failed
     */
    public int setOutOfOfficeSettings(long accountId, OutOfOfficeSettings settings) {
        // Returns 6 when there is no service or a RemoteException occurs. Other exceptions from
        // the conversion propagate.
        IEmailService eas = getServiceForAccount(accountId);
        if (eas != null) {
            try {
                ExchangeContent.OofSettings oof = OutOfOfficeUtils.getRentebexOOOFromMotorola(settings);
                EmailLogger.debug("Email/Controller",
                        "setOutOfOfficeSettings() sending oof: " + OutOfOfficeUtils.rentebexOooToString(oof));
                return eas.mxSetOOF(accountId, oof);
            } catch (RemoteException e) {
                EmailLogger.warn("Email/Controller",
                        "setOutOfOfficeSettings() Exception while storing OOF settings", e);
            }
        }
        return 6;
    }

    /**
     * Read the out of office settings of an account into the given settings.
     * @return the converted service result, or 6 if there is no service or the call failed
     */
    public int getOutOfOfficeSettings(long accountId, OutOfOfficeSettings settings, int bodyType) {
        IEmailService eas = getServiceForAccount(accountId);
        if (eas != null) {
            try {
                Bundle bundle = eas.mxGetOOF(accountId, bodyType);
                if (bundle == null) {
                    EmailLogger.warn("Email/Controller",
                            "getOutOfOfficeSettings() got null bundle from rentebex, accountId: " + accountId);
                    return 6;
                }
                // Only status 1 fills settings; any other status is converted and returned with
                // settings untouched.
                int status = bundle.getInt("oof_status");
                if (status == 1) {
                    ExchangeContent.OofSettings oof =
                        (ExchangeContent.OofSettings) bundle.getParcelable("oof_data");
                    EmailLogger.debug("Email/Controller",
                            "getOutOfOfficeSettings() received oof: " + OutOfOfficeUtils.rentebexOooToString(oof)
                            + " accountId: " + accountId);
                    OutOfOfficeUtils.getMotorolaOOOFromRentebex(oof, settings, accountId);
                }
                return OutOfOfficeUtils.getMotorolaResultFromRentebexResult(status);
            } catch (RemoteException e) {
                EmailLogger.warn("Email/Controller",
                        "getOutOfOfficeSettings() Exception while getting OOF settings, accountId: "
                        + accountId, e);
            }
        }
        return 6;
    }

    /**
     * Ask the service whether the given certificate is installed and valid for the account.
     */
    public boolean verifyInstalledCertificate(long accountId, String certAlias) {
        // Stays false unless the service answers with status 1.
        boolean verified = false;
        IEmailService eas = getServiceForAccount(accountId);
        if (eas != null) {
            try {
                Bundle bundle = eas.mxVerifyInstalledCertificate(accountId, certAlias);
                if (bundle == null) {
                    EmailLogger.warn("Email/Controller",
                            "verifyInstalledCertificate() got null bundle from rentebex, accountId: " + accountId);
                } else {
                    int status = bundle.getInt("vic_status");
                    if (status == 1) {
                        verified = true;
                    } else {
                        EmailLogger.warn("Email/Controller",
                                "verifyInstalledCertificate() returned " + status + " for accountId="
                                + accountId + " certificate=" + certAlias);
                    }
                }
            } catch (RemoteException e) {
                EmailLogger.warn("Email/Controller",
                        "verifyInstalledCertificate() Exception while checking certificate, accountId: "
                        + accountId, e);
            }
        }
        return verified;
    }

    /**
     * ControllerService handles the IEmailService interface for accounts handled by
     * MessagingController; most operations are handled by the services themselves.
     *
     */
    public static class ControllerService extends Service {

        /**
         * Implements the interface IEmailService.aidl
         */
        private final IEmailService.Stub mBinder = new IEmailService.Stub() {

            public void setCallback(IEmailServiceCallback cb) {
                // Callbacks registered here receive what mCallbackProxy broadcasts.
                sCallbackList.register(cb);
            }

            public int getApiLevel() {
                return 2;
            }
            
            /*
             * Rentebex APIs...
             */
            
            public int mxGetExtendedApiLevel() {
                return 4;
            }

            public void mxLoadSMIME(long messageId) 
                    throws RemoteException {
            }

            public void mxSearchMessages(long accountId, long mailbox, ExchangeEmailSearchContent info)
                    throws RemoteException {
            }

            public void mxScheduleChanged(long accountId) throws RemoteException {
            }

            public void mxLoadHTML(long messageId) throws RemoteException {
            }

            public void mxSendMeetingResponse(
                    int cmd, long meetingMessageId, long messageId, int response, ExchangeMeetingMessage msg)
                    throws RemoteException {
            }

			@Override
			public boolean mxIsSyncing(long mailboxId) throws RemoteException {
				return false;
			}

            @Override
            public void mxLoadMore(long messageId) throws RemoteException {
            }

            @Override
            public int mxGetLoadStatus(long messageId) throws RemoteException {
                return 0;
            }

            @Override
            public Bundle mxGetOOF(long accountId, int bodyType)
                    throws RemoteException {
                return null;
            }

			@Override
			public void mxUpdateFolderList(long accountId, boolean upSync) throws RemoteException {
			}

			@Override
			public void mxLoadSharedResources(long accountId, long messageId, long itemId, String serverPath, String savePath) throws RemoteException {
				
			}

			@Override
			public int mxCreateFolder(long accountId, long parentMailboxId, String name, int mailboxType)
			        throws RemoteException {
				return 0;
			}

			@Override
			public int mxDeleteFolder(long accountId, long mailboxId, boolean moveToTrash)
			        throws RemoteException {
				return 0;
			}

			@Override
			public int mxRenameFolder(long accountId, long mailboxId, String newName)
			        throws RemoteException {
				return 0;
			}
			
			@Override
            public int mxSetOOF(long accountId, ExchangeContent.OofSettings oof) throws RemoteException {
				// 6 is the same value Controller returns when an out-of-office call cannot be
				// made.
				return 6;
			}

            @Override
            public Bundle mxGetRecipientsInfo(long accountId, String[] mailAddresses) throws RemoteException {
                return null;
            }
            
            @Override
            public Bundle mxValidateCerts(long accountId, String[] certificateChain, String[] certificate, boolean checkCRL) throws RemoteException {
				return null;
            }

            @Override
            public int mxRecoveryPassword(long accountId, String password) throws RemoteException {
            	return 7;
            }
            
            public void hostChanged(long accountId) {
            }
            
            public Bundle mxVerifyInstalledCertificate(long accountId, String certAlias) throws RemoteException {
                return null;
            }

            /*
             * Other APIs...
             */

            // AccountService methods
            public void startSync(long mailboxId, boolean userRequest) {
                // Handled by services
            }

            public void stopSync(long mailboxId) {
                // Handled by services
            }

            // Depends on sInstance, so Controller.getInstance must have run in this process first.
            public void loadAttachment(long attachmentId, boolean background) throws RemoteException {
                EmailContent.Attachment att =
                    EmailContent.Attachment.restoreAttachmentWithId(ControllerService.this, attachmentId);
                if (att != null) {
                    EmailLogger.debug("Email/Controller", "loadAttachment() " + attachmentId + ": "
                            + att.mFileName);
                    Message msg =
                        Message.restoreMessageWithId(ControllerService.this, att.mMessageKey);
                    if (msg != null) {
                        // If this is EML, we need to do a partial copy from the
                        // top level message -- otherwise, we do a partial copy from
                        // the message this EML is attached to
                        if ((msg.mFlags & 3) != 0) {
                            // Let's find the owning body
                            String[] cols = Utility.getRowColumns(ControllerService.this, EmailContent.Body.CONTENT_URI, 
                                    BODY_SOURCE_KEY_PROJECTION, "messageKey=?", new String[] {Long.toString(msg.mId)});
                            // If we have one, get the original message; otherwise, we can't handle this
                            if (cols != null) {
                                // If no body row is found, the attachment is loaded from the EML
                                // message itself.
                                long messageId = Long.parseLong(cols[0]);
                                msg = Message.restoreMessageWithId(ControllerService.this, messageId);
                                if (msg == null) return;
                            }
                        }
                        // Uses the account, id and mailbox of the message chosen above.
                        sInstance.mLegacyController.loadAttachment(msg.mAccountKey, msg.mId,
                                msg.mMailboxKey, attachmentId, sInstance.mLegacyListener, background);
                    } else {
                        // If there's no message, the attachment has been deleted
                        sInstance.mCallbackProxy.loadAttachmentStatus(att.mMessageKey, attachmentId,
                                36880, 0);
                    }
                }
            }

            public void updateFolderList(long accountId) {
                // Handled by services
            }

            public void loadMore(long messageId) {
                // Handled by services
            }

            public boolean createFolder(long accountId, String name) {
                // Handled by services
                return false;
            }

            public boolean deleteFolder(long accountId, String name) {
                // Handled by services
                return false;
            }

            public boolean renameFolder(long accountId, String oldName, String newName) {
                // Handled by services
                return false;
            }

            public Bundle validate(HostAuth hostAuth) {
                // Handled by services
                return null;
            }

            public void sendMeetingResponse(long messageId, int response) {
                // Handled by services
            }

            public void setLogging(int flags) {
                // Handled by services
            }

            public void sendMail(long accountId) throws RemoteException {
            }

            public int searchMessages(long accountId,
                    com.android.emailcommon.service.SearchParams searchParams,
                    long destMailboxId) {
                // Handled by services
                return 0;
            }

            public void deleteAccountPIMData(long accountId) {
                // Handled by services
            }

            public Bundle autoDiscover(String userName, String password) {
                // Handled by services
                return null;
            }
        };

        @Override
        public IBinder onBind(Intent intent) {
            return mBinder;
        }
    }

}
