/*
 * Listens to Controller results and calls NotificationController.showMessagesNotSentNotification
 * when a send, mailbox update or service mail check ends with certain MessagingException types.
 * Types 0 and 1 are reported only while a network is connected. A fixed list of other types is
 * reported regardless, and all remaining types are dropped. A send callback may report account id
 * -1, in which case the account is looked up from the message id before the shared routine runs.
 */
package com.motorola.email;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.email.Controller;
import com.android.email.NotificationController;
import com.android.emailcommon.mail.MessagingException;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.utility.EmailLogger;

import java.util.ArrayList;

public class PersistentSyncErrorResultNotifier extends Controller.Result {
    private static final String TAG = "Email/PersistentSyncErrorResultNotifier";

    /**
     * This context serves the account lookup, the connectivity check and NotificationController.
     */
    private Context mContext;
    
    public PersistentSyncErrorResultNotifier(Context context) {
        mContext = context;
    }
    
    @Override
    public void sendMailCallback(MessagingException result, long accountId,
            long messageId, int progress) {
        // Every send result reaches the routine, including null and type 0; the two callbacks
        // below filter those out first.
        notifyMessagesNotSent(accountId, messageId, result);
    }

    @Override
    public void updateMailboxCallback(MessagingException result,
            long accountId, long mailboxId, int progress,
            int numNewMessages, ArrayList<Long> addedMessages) {
        // Null results and type 0 stop here, so among the network-checked types only type 1 gets
        // through this callback.
        if (result != null && result.getExceptionType() != 0) {
            notifyMessagesNotSent(accountId, result);
        }
    }
    
    @Override
    public void serviceCheckMailCallback(MessagingException result, long accountId,
            long mailboxId, int progress, long tag) {

        if (result != null && result.getExceptionType() != 0) {
            notifyMessagesNotSent(accountId, result);
        }
    }
    
    private void notifyMessagesNotSent(long accountId, long messageId, MessagingException result) {
        // An id of -1 means no account was given, so the account is found from the message
        // instead.
        long accId = (accountId == -1) ? Account.getAccountIdForMessageId(mContext, messageId) : accountId;
        notifyMessagesNotSent(accId, result);
    }
    
    private void notifyMessagesNotSent(long accountId, MessagingException result) {
        if (result != null) {
            int errorType = result.getExceptionType();
            switch (errorType) {
                // temporary errors are only notified while a network is connected
                case 0:
                case 1:
                    ConnectivityManager cm = (ConnectivityManager)
                        mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // getActiveNetworkInfo returns null when there is no active network, and that
                    // counts as disconnected here.
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if (ni != null && ni.isConnected()) {
                        EmailLogger.debug(TAG,
                                "notifyMessagesNotSent() Notifying temporary error - "
                                + "accId: " + accountId + " error: " + errorType);
                        NotificationController.getInstance(mContext).
                                showMessagesNotSentNotification(accountId, result);
                    } else {
                        EmailLogger.debug(TAG,
                                "notifyMessagesNotSent() Error detected but not "
                                + "elegible for notification - "
                                + "accId: " + accountId + " error: " + errorType);
                    }
                    break;
                case 5:
                case 7:
                case 13:
                case 51:
                case 52:
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 1000:
                    // These types are reported even when no network is connected.
                    EmailLogger.debug(TAG,
                            "notifyMessagesNotSent() Notifying persistent error - "
                            + "accId: " + accountId + " error: " + errorType);
                    NotificationController.getInstance(mContext).
                            showMessagesNotSentNotification(accountId, result);
                    break;
                // Other types produce neither a notification nor a log entry.
                default:
                    break;
            }
        }
    }

}
