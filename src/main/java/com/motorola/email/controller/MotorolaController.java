package com.motorola.email.controller;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.email.Controller;
import com.android.email.MessagingController;
import com.android.email.service.MailService;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.motorola.email.R;
import com.motorola.email.command.CommandExecutionEngine;
import com.motorola.email.command.CommandExecutionListener;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.AddressHistory;
import com.motorola.emailcommon.provider.Mailbox;
import com.motorola.emailcommon.provider.MotorolaEmailContent;
import com.motorola.emailcommon.utility.Utility;
import com.motorola.motoemail.Email;

import java.util.ArrayList;
import java.util.Locale;

public class MotorolaController {

    static String TAG = MotorolaController.class.getSimpleName();
    private static MotorolaController sInstance;
    private final Context mContext;
    private final CommandExecutionEngine mCommandsExecutionEngine;
    private final CommandExecutionEngine mReversibleCommandsExecutionEngine;
    private final Controller mGoogleEmailController;
    private final MessagingController mLegacyController;
    private final ConnectivityManager mConnectivityManager;
    private String mCurrentCommandDescription;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Replays the current state to a listener that has just registered. It returns
                // early if the listener was unregistered before this message ran, so no callback
                // reaches a removed listener.
                case 0:
                    CommandExecutionListener l = (CommandExecutionListener)msg.obj;
                    synchronized (mListeners) {
                        if (!mListeners.contains(l)) {
                            return;
                        }
                    }
                    // The long-operation state shown to listeners is the OR of both engines. It is
                    // "started" while either engine is busy.
                    if (mCmdExecListener.mLongOperationInProgress
                            || mRevCmdExecListener.mLongOperationInProgress) {
                        l.onLongOperationStarted();
                    } else {
                        l.onLongOperationEnded();
                    }
                    // A null description means no reversible command is pending, so the listener
                    // is told to dismiss any undo prompt it shows.
                    if (mCurrentCommandDescription != null) {
                        l.onReversibleCommandStarted(mCurrentCommandDescription);
                    } else {
                        l.onReversibleCommandDismissed();
                    }
                    break;
            }
        };
    };
    private final ArrayList<CommandExecutionListener> mListeners =
            new ArrayList<CommandExecutionListener>();
    /**
     * Listener for the non-reversible engine, which handles read and favorite marks. Its
     * reversible-command callbacks are left empty because that engine's commands cannot be undone.
     */
    private final CmdExecListener mCmdExecListener = new CmdExecListener() {

        @Override
        public void onReversibleCommandStarted(String description) {
        }

        @Override
        public void onReversibleCommandDismissed() {
        }

        @Override
        public void onLongOperationStarted() {
            super.onLongOperationStarted();
            // A long operation on the non-reversible engine first forces the reversible engine to
            // run its pending commands, with notification enabled.
            flushCommands(true);
        }

    };
    /**
     * This field must stay declared after mCmdExecListener. The initializer below reads that
     * field, and Java initializes fields in declaration order, so swapping them gives a
     * NullPointerException here.
     */
    private final CmdExecListener mRevCmdExecListener = new CmdExecListener() {
        {
            // Links the two listeners to each other so each can see whether the other engine is in
            // a long operation.
            mCmdExecListener.mOtherListener = this;
            mOtherListener = mCmdExecListener;
        }

        @Override
        public void onReversibleCommandStarted(String description) {
            // Stored so that listeners registering later get the same description through the
            // MSG_UPDATE_LISTENER replay.
            mCurrentCommandDescription = description;
            synchronized (mListeners) {
                for (final CommandExecutionListener l : mListeners) {
                    l.onReversibleCommandStarted(description);
                }
            }
        }

        @Override
        public void onReversibleCommandDismissed() {
            mCurrentCommandDescription = null;
            synchronized (mListeners) {
                for (final CommandExecutionListener l : mListeners) {
                    l.onReversibleCommandDismissed();
                }
            }
        }
    };

    /**
     * With isMock set, every field is null. Any method that reaches an engine, the context or the
     * connectivity manager then throws NullPointerException unless a subclass overrides it.
     */
    protected MotorolaController(Context context, boolean isMock) {
        if (isMock) {
            mContext = null;
            mGoogleEmailController = null;
            mLegacyController = null;
            mConnectivityManager = null;
            mCommandsExecutionEngine = null;
            mReversibleCommandsExecutionEngine = null;
        } else {
            // The application context is kept because the singleton outlives any activity that
            // first asks for it.
            mContext = context.getApplicationContext();
            mGoogleEmailController = Controller.getInstance(mContext);
            mLegacyController = MessagingController.getInstance(mContext, mGoogleEmailController);
            mConnectivityManager =
                    (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Each engine gets its own looper thread, so slow reversible commands never hold up
            // read and favorite marks, and the reverse. These threads are never quit.
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            mCommandsExecutionEngine = new CommandExecutionEngine(thread.getLooper(), mContext);
            mCommandsExecutionEngine.registerListener(mCmdExecListener);

            thread = new HandlerThread(TAG);
            thread.start();
            mReversibleCommandsExecutionEngine =
                    new CommandExecutionEngine(thread.getLooper(), mContext);
            mReversibleCommandsExecutionEngine.registerListener(mRevCmdExecListener);
            // This is the first command queued on the reversible engine, ahead of anything a
            // caller submits.
            mReversibleCommandsExecutionEngine.executeCommand(new RestoredEmailCmd(mContext));
        }
    }

    /*
     * Singleton
     */
    public static synchronized MotorolaController getInstance(Context context) {
        if (sInstance == null) {
            // Only the first caller's context is used. Later calls ignore their argument.
            sInstance = new MotorolaController(context, false);
        }
        return sInstance;
    }

    /*
     * Replaces instance - for unit tests only.
     */
    public static synchronized void injectMockControllerForTest(MotorolaController mockController) {
        sInstance = mockController;
    }

    interface MessageColumns extends MotorolaEmailContent.MotorolaMessageColumns{
    }

    interface AccountColumns extends MotorolaEmailContent.MotorolaAccountColumns {
    }

    interface MailboxColumns extends EmailContent.MailboxColumns {
    }

    /**
     * This method executes the send email command.
     *
     * @param messageID id of sent message
     */
    public void sentMessage(long messageID) {
        // Sending goes through the reversible engine so that a pending send can later be rolled
        // back by cancelSendMessageSync.
        mReversibleCommandsExecutionEngine.executeCommand(new SendEmailCmd(mContext, messageID));
    }

    /**
     * This method cancels the sync Send of a message
     *
     * @param messageID id of the message that will stop to be send
     * @return true on success, false otherwise
     */
    public boolean cancelSendMessageSync(long messageID) {
        boolean result = false;
        final com.motorola.emailcommon.provider.Message outboxMsg =
                com.motorola.emailcommon.provider.Message.restoreMessageWithId(mContext, messageID);
        if (outboxMsg != null) {
            final String whereClause;

            // While online, a message can only be cancelled from the type 10000 mailbox. When
            // offline, messages still in the type 4 outbox can be cancelled as well.
            if (isConnectionAvailable()) {
                whereClause = "_id = ? AND mailboxKey IN (SELECT _id FROM Mailbox WHERE "
                        + "Message.accountKey = accountKey AND type = 10000)";
            } else {
                whereClause = "_id = ? AND mailboxKey IN (SELECT _id FROM Mailbox WHERE "
                        + "Message.accountKey = accountKey AND type IN (4, 10000))";
            }

            final String[] selectionArgs = {
                    Long.toString(messageID)
            };

            final com.motorola.emailcommon.provider.Message originalMsg =
                    com.motorola.emailcommon.provider.Message.restoreOriginalMessage(mContext, messageID);
            boolean success = SendEmailCmd.cancelSendMessage(mContext, outboxMsg, originalMsg,
                    whereClause, selectionArgs);
            // The command is rolled back only after the provider-side cancel succeeded. If no
            // queued command exists for this id, the cancel still counts as success.
            if (success) {
                // Remove command from the engine
                SendEmailCmd sendCmd = SendEmailCmd.cancelCommandForMessageId(messageID);
                if (sendCmd != null) {
                    mReversibleCommandsExecutionEngine.rollbackCommand(sendCmd);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Clears addresses history for specified account.
     *
     * @param accountId account whose address history is removed
     */
    public void clearAddressHistory(final long accountId) {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                ContentResolver contentResolver = mContext.getContentResolver();
                String[] parameters = new String[] {
                        Long.toString(accountId)
                };
                contentResolver.delete(AddressHistory.CONTENT_URI,
                        "account_id = ?", parameters);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // String resource of the "address history cleared" toast
                Utility.showToast(mContext, R.string.motorola_address_history_cleared);
            }
        };
        // The serial executor keeps this delete in order with other AsyncTasks that use it.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Marks given messages as favorite or not favorite.
     *
     * @param markAsFavorite - supposed state of the messages
     * @param messageIds - list of the messages
     */
    public void setMessagesFavorite(boolean markAsFavorite, long[] messageIds) {
        mCommandsExecutionEngine.executeCommand(EmailMarkAsFavoriteCmd.getInstanceForMessages(
                mContext, markAsFavorite, messageIds));
    }

    /**
     * Marks all messages in the given conversations as favorite or not
     * favorite.
     *
     * @param markAsFavorite - supposed state of all the messages
     * @param conversationIds - list of the conversations
     *
     * @see #setMessagesFavorite(boolean, long[])
     */
    public void setConversationsFavorite(boolean markAsFavorite, long[] conversationIds) {
        mCommandsExecutionEngine.executeCommand(EmailMarkAsFavoriteCmd.getInstanceForConversations(
                mContext, markAsFavorite, conversationIds));
    }

    /**
     * Marks given messages as read or unread.
     *
     * @param markAsRead - supposed state of the messages
     * @param messageIds - list of the messages
     */
    public void setMessagesRead(boolean markAsRead, long[] messageIds) {
        mCommandsExecutionEngine
                .executeCommand(EmailMarkAsReadCmd.getInstanceForMessages(
                        mContext, markAsRead, messageIds));
    }
    /**
     * Marks given message as read or unread with a certain delay.
     *
     * @param markAsRead - supposed state of the message
     * @param messageId - id of the message
     * @param delay - delay in milliseconds
     */
    public void setMessageReadDelayed(final boolean markAsRead, final long messageId, final long delay) {
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a pooled thread, so the delay does not block the caller. An
                    // interrupt cuts the wait short, and the message is still marked.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                }
                // The delayed mark still goes through the command engine, not straight to the
                // provider.
                setMessagesRead(markAsRead, new long[] {messageId});
            }
        });
    }

    /**
     * Marks conversations and all their messages as read/unread.
     *
     * @param markAsRead - supposed state of all the messages
     * @param conversationIds - list of the conversations
     *
     * @see #setMessagesRead(boolean, long[])
     */
    public void setConversationsRead(boolean markAsRead, long[] conversationIds) {
        mCommandsExecutionEngine.executeCommand(EmailMarkAsReadCmd
                .getInstanceForConversations(mContext, markAsRead, conversationIds));
    }

    /**
     * Deletes given messages.
     *
     * @param messageIds
     */
    public void deleteMessages(long[] messageIds) {
        mReversibleCommandsExecutionEngine.executeCommand(EmailDeletionCmd
                .getInstanceForMessages(mContext, messageIds));
    }

    /**
     * Deletes conversations.
     *
     * @param conversationIds
     */
    public void deleteConversations(long[] conversationIds) {
        mReversibleCommandsExecutionEngine.executeCommand(EmailDeletionCmd
                .getInstanceForConversations(mContext, conversationIds));
    }

    /**
     * Moves messages to the given mailbox.
     *
     * @param newMaiboxKey
     * @param messageIds
     */
    public void moveMessages(long newMaiboxKey, long[] messageIds) {
        mReversibleCommandsExecutionEngine.executeCommand(EmailMovementCmd
                .getInstanceForMessages(mContext, newMaiboxKey, messageIds));
    }

    /**
     * Moves messages that belong to the given conversations to the mailbox.
     *
     * @param newMaiboxKey
     * @param conversationIds
     */
    public void moveConversations(long newMaiboxKey, long[] conversationIds) {
        mReversibleCommandsExecutionEngine.executeCommand(EmailMovementCmd
                .getInstanceForConversations(mContext, newMaiboxKey, conversationIds));
    }

    /**
     * Registers listener for all command execution related events
     *
     * @param l command execution listener
     */
    public void registerCommandExecutionListener(CommandExecutionListener l) {
        if (Email.DEBUG) {
            Log.d(TAG, "registerListener()");
        }
        if (l == null) {
            throw new IllegalArgumentException("The listener is null.");
        }
        synchronized (mListeners) {
            if (mListeners.contains(l)) {
                throw new IllegalStateException("Listener " + l + " is already registered.");
            }
            mListeners.add(l);
        }
        // The state replay runs on the main looper after registration. A listener added in the
        // middle of an operation therefore still learns the current state.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_LISTENER, l));
    }

    /**
     * Unregisters listener from command execution related events
     *
     * @param l command execution listener
     */
    public void unregisterCommandExecutionListener(CommandExecutionListener l) {
        if (l == null) {
            throw new IllegalArgumentException("The listener is null.");
        }
        synchronized (mListeners) {
            if (!mListeners.contains(l)) {
                throw new IllegalStateException("Listener " + l + " has not been registered.");
            }
            mListeners.remove(l);
            // Drops any replay that has not yet been delivered for this listener.
            mHandler.removeMessages(MSG_UPDATE_LISTENER, l);
        }
    }

    /**
     * Rollback last executed command
     */
    public void rollbackLastCommand() {
        // Only commands on the reversible engine can be undone. Read and favorite marks cannot.
        mReversibleCommandsExecutionEngine.rollbackLastCommand();
    }

    /**
     * Execute pending commands and notify if there is long operation ran
     *
     * @param notifyIfRunningLongOperation if true, notifies about long operation
     */
    public void flushCommands(boolean notifyIfRunningLongOperation) {
        // Only the reversible engine is flushed.
        mReversibleCommandsExecutionEngine.flushCommands(notifyIfRunningLongOperation);
    }

    /**
     * Alters the automatic sync state of this mailbox.
     *
     * @param mailboxId uid of the mailbox
     * @param enabled true sets the sync interval to -8, false sets it to -1 (never)
     */
    public void setImapMailboxAutomaticSyncState(final long mailboxId, final boolean enabled) {
        // Returns at once. The update runs serially in the background.
        new EmailAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                ContentValues cv = new ContentValues();
                if (enabled){
                    cv.put("syncInterval", -8);
                }
                else {
                    cv.put("syncInterval", -1);
                }

                Uri uri = ContentUris.withAppendedId(
                        Mailbox.CONTENT_URI, mailboxId);
                mContext.getContentResolver().update(uri, cv, null, null);
                return null;
            }
        }.executeSerial((Void[]) null);
    }

    /**
     * Checks if automatic sync options have been disabled
     *
     * @param context to retrieve account
     * @param accountId to retrieve account
     * @return true if the automatic sync is blocked
     */
    public static boolean isAutomaticSyncBlocked(Context context, long accountId) {
        boolean isBlocked = false;
        // This id equals 1L << 60, the combined account, which is never reported as blocked. An id
        // with no stored account is reported as blocked.
        if (accountId != 1152921504606846976L) {
            // If it is not a combined account check the current sync status
            Account currentAccount = Account.restoreAccountWithId(context, accountId);
            if (currentAccount == null) {
                isBlocked = true;
            } else {
                // Sync is blocked when either the account's own auto-sync is off or the
                // system-wide master sync is off.
                if (!currentAccount.mAutoSyncEnabled || !ContentResolver.getMasterSyncAutomatically()) {
                    isBlocked = true;
                }
            }
        }
        return isBlocked;
    }

    /**
     * Prepares messages from the provided accountId that should be send.
     *
     * @param accountId - id of the account which message should be send.
     */
    public void prepareOutboxMessagesForSending(long accountId) {
        // Network info is read once, so the connected check and the mobile check both judge the
        // same network.
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        boolean isConnected = isConnectionAvailable(networkInfo);
        if (isConnected) {
            ContentResolver contentResolver = mContext.getContentResolver();
            ContentValues cv = new ContentValues();
            String[] selection = new String[] {
                Long.toString(accountId)
            };
            String where;
            // The order matters here. Flagged messages are moved out first. The move back then
            // excludes bit 1, so those same messages are not immediately returned to the outbox.
            if (isLimmitedMobileConnectionAvailable(networkInfo)) {
                long limitedConnectionOutboxId = Mailbox.findMailboxOfType(mContext,
                        accountId, 10000);
                // -1 means the account has no such mailbox. Without the limited outbox, nothing is
                // moved in either direction.
                if (limitedConnectionOutboxId != -1L) {
                    // Moves outbox messages that have flag bit 1 set to the limited
                    // connectivity outbox, so they are not sent over the mobile connection.
                    cv.put("mailboxKey", limitedConnectionOutboxId);
                    where = "mailboxKey IN (SELECT _id FROM Mailbox  WHERE accountKey = ?  AND type = 4)"
                            + "  AND motorola_flags & 1 != 0";
                    contentResolver.update(com.motorola.emailcommon.provider.Message.CONTENT_URI,
                            cv, where, selection);

                    long outboxId = Mailbox.findMailboxOfType(mContext, accountId, 4);
                    if (outboxId != -1L) {
                        // Move messages without flag bit 1 back from the limited
                        // connectivity outbox to the normal outbox.
                        cv.put("mailboxKey", outboxId);
                        where = "mailboxKey IN (SELECT _id FROM Mailbox  WHERE accountKey = ?  AND type = 10000)"
                                + "  AND motorola_flags & 8 = 0 AND motorola_flags & 7307264 = 0"
                                + "  AND motorola_flags & 1 = 0";

                        contentResolver.update(com.motorola.emailcommon.provider.Message.CONTENT_URI,
                                cv, where, selection);
                    }
                }
            } else {
                // Not on mobile, so bit 1 no longer holds messages back. Only messages with bit 8
                // or any bit of 7307264 set stay in the limited outbox.
                long outboxId = Mailbox.findMailboxOfType(mContext, accountId, 4);
                if (outboxId != -1L) {
                    // Move messages from the limited connectivity outbox to the normal
                    // outbox in order they get sent.
                    cv.put("mailboxKey", outboxId);
                    where = "mailboxKey IN (SELECT _id FROM Mailbox  WHERE accountKey = ?  AND type = 10000)"
                            + "  AND motorola_flags & 8 = 0 AND motorola_flags & 7307264 = 0";
                    contentResolver.update(com.motorola.emailcommon.provider.Message.CONTENT_URI,
                            cv, where, selection);
                }
            }

        }
    }

    public boolean isLimitedMobileConnectionAvailable() {
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        return isLimmitedMobileConnectionAvailable(networkInfo);
    }

    /**
     * Any network whose type name is MOBILE or begins with MOBILE_ counts as limited. Whether it
     * is connected is not checked here.
     */
    private static boolean isLimmitedMobileConnectionAvailable(NetworkInfo networkInfo) {
        boolean onMobileConnection = false;
        if (networkInfo != null) {
            String networkInfoType = networkInfo.getTypeName();
            if (networkInfoType != null){
                // Locale.US keeps the uppercasing independent of the device locale, so the
                // comparison with "MOBILE" behaves the same in every language.
                networkInfoType = networkInfoType.toUpperCase(Locale.US);
                onMobileConnection = networkInfoType.equals("MOBILE") || networkInfoType.startsWith("MOBILE_");
            }
        }
        return onMobileConnection;
    }

    /**
     * Returns a flag indicating whether the device has access to any network.
     *
     * @return {@code true} if the active network is connected, otherwise {@code false}.
     */
    public boolean isConnectionAvailable() {
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        return isConnectionAvailable(networkInfo);
    }

    /**
     * Returns a flag indicating whether the device has access via specified network.
     *
     * @param networkInfo Must be obtained using {@link ConnectivityManager}
     *
     * @return {@code true} if the network info is not null and connected, otherwise
     *         {@code false}.
     */
    public static boolean isConnectionAvailable(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Checks for mismatch in account information between Email Provider and native IMAP
     * and POP accounts. Waits at most {@link #TIME_TO_WAIT_FETCH_ACCOUNT} milliseconds for
     * the check to finish.
     *
     * @return
     *         <ul>
     *         <li>{@code true} if there is a mismatch (even in one account) or the check did
     *         not finish in time</li>
     *         <li>{@code false} if the information matches in all accounts</li>
     *         </ul>
     */
    public boolean hasMismatchInPopImapAccounts() {
        MotorolaController.FetchMismatchInPopImapAccountsThread fetchCheckingThread = new MotorolaController
                .FetchMismatchInPopImapAccountsThread();
        // The lock is taken before start. The worker's notifyAll needs this monitor, which is
        // released only once wait() begins, so the notification cannot be missed.
        synchronized (fetchCheckingThread) {
            fetchCheckingThread.start();
            try {
                // Waits at most 500 ms. After a timeout the worker keeps running, and the default
                // value of true is returned.
                fetchCheckingThread.wait(TIME_TO_WAIT_FETCH_ACCOUNT);
            } catch (InterruptedException not_reached) {
            }
        }
        return fetchCheckingThread.mHasMismatch;
    }

    public void invalidateEmailProviderCachesSync() {
        mContext.getContentResolver().delete(
                Account.CONTENT_URI, "_id =?",
                new String[] {Long.toString(Long.MAX_VALUE)});
    }

    void processPendingActions(long accountId) {
        // Pending actions are processed only for accounts that the Controller reports as served by
        // the MessagingController. Other accounts are ignored.
        if (mGoogleEmailController.isMessagingController(accountId)) {
            mLegacyController.processPendingActions(accountId);
        }
    }

    /**
     * Retrieves ids of the messages. Can be retrieved using additional query
     * syntax.
     *
     * @param whereClause
     * @param whereArgs
     * @return list of the message ids, or null if there are none
     */
    long[] getMessageIds(String whereClause, String[] whereArgs) {
        long[] ids = null;
        Cursor c = mContext.getContentResolver().query(
                com.motorola.emailcommon.provider.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, whereClause, whereArgs, null);
        try {
            // A null cursor is treated as an empty result. Callers get null rather than an empty
            // array and must check for it.
            int count = c != null ? c.getCount() : 0;
            if (count == 0) {
                return null;
            }
            ids = new long[count];
            for (int i = 0; i < ids.length; i++) {
                c.moveToPosition(i);
                ids[i] = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ids;
    }

    /**
     * One instance of this listener exists per engine. Listeners hear "started" only when the
     * first engine becomes busy, and "ended" only when both are idle.
     */
    private abstract class CmdExecListener implements CommandExecutionListener {
        CmdExecListener mOtherListener;
        boolean mLongOperationInProgress;

        @Override
        public void onLongOperationStarted() {
            mLongOperationInProgress = true;
            // If the other engine is already in a long operation, listeners were told already, so
            // nothing is sent again.
            if (!mOtherListener.mLongOperationInProgress) {
                synchronized (mListeners) {
                    for (final CommandExecutionListener l : mListeners) {
                        l.onLongOperationStarted();
                    }
                }
            }
        }

        @Override
        public void onLongOperationEnded() {
            mLongOperationInProgress = false;
            // Ended is held back while the other engine is still busy.
            if (!mOtherListener.mLongOperationInProgress) {
                synchronized (mListeners) {
                    for (final CommandExecutionListener l : mListeners) {
                        l.onLongOperationEnded();
                    }
                }
            }
        }
    };

    /**
     * The handler switch uses the literal 0, so changing this value means changing that case too.
     */
    private static final int MSG_UPDATE_LISTENER = 0;
    private static final int TIME_TO_WAIT_FETCH_ACCOUNT = 500;

    private class FetchMismatchInPopImapAccountsThread extends Thread {
        /**
         * Starts as true, so a check that has not finished in time counts as a mismatch. It is
         * volatile because the waiting thread reads it.
         */
        volatile boolean mHasMismatch = true;

        @Override
        public void run() {
            mHasMismatch = MailService.hasMismatchInPopImapAccounts(mContext);
            synchronized (this) {
                notifyAll();
            }
        }
    }


}
