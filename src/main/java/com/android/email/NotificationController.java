/*
 * Posts and cancels the app's notifications on one channel through a lazily created singleton
 * bound to the application context. Per-account notification ids are formed by adding the account
 * id to one of three bases, while the security ids are small fixed numbers. Calling
 * watchForMessages(true) registers an observer on the message table, and each change schedules
 * checkNewMessages on a serial background task. That check compares each account's unread inbox
 * count with the last count stored in mUnreadCounts, posting on a rise and cancelling at zero.
 * mSuspended and the observer share the mUnreadCounts lock with that check.
 */
package com.android.email;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.android.common.R;
import com.android.email.activity.Welcome;
import com.android.email.activity.setup.AccountSettings;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.motorola.email.NotificationProxy;
import com.motorola.emailcommon.provider.Account;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Posts and clears the app's notifications: new mail, failed sign-in, messages not sent, and the
 * security notices of {@link SecurityPolicy}.
 */
public class NotificationController {
    private static final String CHANNEL_ID = "email";
    public static final int NOTIFICATION_ID_SECURITY_NEEDED = 1;
    public static final int NOTIFICATION_ID_PASSWORD_EXPIRING = 2;
    public static final int NOTIFICATION_ID_PASSWORD_EXPIRED = 3;
    /**
     * The bases keep the kinds apart: for account 5 the new-mail id is 0x10000005, the
     * login-failed id 0x20000005 and the send-failed id 0x30000005. The ranges stay separate while
     * account ids are below 0x10000000.
     */
    private static final int NOTIFICATION_ID_BASE_NEW_MESSAGES = 0x10000000;
    private static final int NOTIFICATION_ID_BASE_LOGIN_FAILED = 0x20000000;
    private static final int NOTIFICATION_ID_BASE_SEND_FAILED = 0x30000000;

    /**
     * The first placeholder is bound to an inbox id, so the count covers only unread messages in
     * that inbox.
     */
    private static final String UNREAD_INBOX_SELECTION = EmailContent.MessageColumns.MAILBOX_KEY
            + "=? AND " + EmailContent.MessageColumns.FLAG_READ + "=0";

    private static NotificationController sInstance;
    private final Context mContext;
    private final NotificationManager mNotificationManager;
    /**
     * Non-null exactly while watching; read and changed only under the mUnreadCounts lock.
     */
    private ContentObserver mMessageObserver;
    /** Unread inbox count last seen per account; a rise posts the new-mail notification. */
    private final HashMap<Long, Integer> mUnreadCounts = new HashMap<Long, Integer>();
    /**
     * Ids of accounts whose new-mail notification is skipped; guarded by the mUnreadCounts lock.
     */
    private final HashSet<Long> mSuspended = new HashSet<Long>();

    private NotificationController(Context context) {
        // The application context is kept so the long-lived singleton holds no activity or
        // service.
        mContext = context.getApplicationContext();
        mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Synchronized so concurrent first calls build only one instance; the context argument matters
     * only on that first call.
     */
    public static synchronized NotificationController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NotificationController(context);
        }
        return sInstance;
    }

    private void post(int id, int icon, String title, String text, Intent intent) {
        // The notification id doubles as the request code, so each notification gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras of one already made with
        // that id.
        PendingIntent pending = PendingIntent.getActivity(mContext, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        post(id, icon, title, text, pending);
    }

    private void post(int id, int icon, String title, String text, PendingIntent pending) {
        Notification n = new Notification.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(icon).setContentTitle(title).setContentText(text)
                .setTicker(title).setContentIntent(pending).setAutoCancel(true).build();
        // Posting again with the same id replaces the shown notification instead of adding a
        // second.
        mNotificationManager.notify(id, n);
    }

    /** Posts a notification that opens the given intent; used by {@link SecurityPolicy}. */
    public void showSecurityNotification(int id, String title, String text, Intent intent) {
        post(id, android.R.drawable.stat_sys_warning, title, text, intent);
    }

    public void cancelNotification(int id) {
        mNotificationManager.cancel(id);
    }

    public void showLoginFailedNotification(long accountId) {
        Account account = Account.restoreAccountWithId(mContext, accountId);
        // An account that no longer exists gets no notification.
        if (account == null) return;
        post(NOTIFICATION_ID_BASE_LOGIN_FAILED + (int) accountId,
                android.R.drawable.stat_notify_error,
                mContext.getString(R.string.login_failed_title, account.getDisplayName()),
                mContext.getString(R.string.login_failed_message),
                AccountSettings.createAccountSettingsIntent(mContext, accountId));
    }

    public void cancelLoginFailedNotification(long accountId) {
        cancelNotification(NOTIFICATION_ID_BASE_LOGIN_FAILED + (int) accountId);
    }

    /** Tells that messages stay in the outbox; tapping opens the outbox. */
    public void showMessagesNotSentNotification(long accountId, MessagingException reason) {
        Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account == null) return;
        int id = NOTIFICATION_ID_BASE_SEND_FAILED + (int) accountId;
        long outboxId = Mailbox.findMailboxOfType(mContext, accountId, Mailbox.TYPE_OUTBOX);
        post(id, android.R.drawable.stat_notify_error,
                mContext.getString(R.string.message_not_sent_notification_title_single),
                account.getDisplayName(),
                NotificationProxy.getSendMessagesFailedNotificationIntent(mContext,
                        account.mCompatibilityUuid, outboxId, id));
    }

    /**
     * Stops (or resumes) new-mail notifications of an account, e.g. while it is being deleted;
     * suspending clears the one shown.
     */
    public void suspendMessageNotification(boolean suspend, long accountId) {
        // Taking the same lock as checkNewMessages means a check in progress cannot post for an
        // account between its suspension and the cancel.
        synchronized (mUnreadCounts) {
            if (suspend) {
                mSuspended.add(accountId);
                cancelNotification(NOTIFICATION_ID_BASE_NEW_MESSAGES + (int) accountId);
            } else {
                mSuspended.remove(accountId);
            }
        }
    }

    /** Starts or stops watching the message table for new mail in the accounts' inboxes. */
    public void watchForMessages(boolean watch) {
        synchronized (mUnreadCounts) {
            if (watch && mMessageObserver == null) {
                // Callbacks arrive on the main thread; the serial task moves the queries off it
                // and keeps checks from overlapping.
                mMessageObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        EmailAsyncTask.runAsyncSerial(new Runnable() {
                            @Override
                            public void run() {
                                checkNewMessages();
                            }
                        });
                    }
                };
                mContext.getContentResolver().registerContentObserver(
                        EmailContent.Message.CONTENT_URI, true, mMessageObserver);
                // This first check runs on the caller's thread and only records baselines, since
                // no earlier count exists yet; at most it cancels notifications of accounts with
                // nothing unread.
                checkNewMessages();
            } else if (!watch && mMessageObserver != null) {
                mContext.getContentResolver().unregisterContentObserver(mMessageObserver);
                mMessageObserver = null;
                // Clearing the counts makes the next watch start from fresh baselines, so mail
                // that arrived while not watching raises no notification.
                mUnreadCounts.clear();
            }
        }
    }

    /** Compares each account's unread inbox count with the last one seen. */
    void checkNewMessages() {
        Cursor c = mContext.getContentResolver().query(Account.CONTENT_URI,
                Account.ID_PROJECTION, null, null, null);
        if (c == null) return;
        try {
            while (c.moveToNext()) {
                Account account = Account.restoreAccountWithId(mContext, c.getLong(0));
                if (account == null) continue;
                long inboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_INBOX);
                int unread = EmailContent.count(mContext, EmailContent.Message.CONTENT_URI,
                        UNREAD_INBOX_SELECTION, new String[] {Long.toString(inboxId)});
                Integer before;
                synchronized (mUnreadCounts) {
                    // put returns the previous count, or null the first time an account is seen.
                    before = mUnreadCounts.put(account.mId, unread);
                    // The count is stored before this test, so while suspended the baseline keeps
                    // moving; after resuming, only mail that arrives later can trigger a post.
                    if (mSuspended.contains(account.mId)) continue;
                }
                int id = NOTIFICATION_ID_BASE_NEW_MESSAGES + (int) account.mId;
                // Worked cases: before 2 and unread 3 posts a notification titled with 3. Before 3
                // and unread 2 does nothing, leaving any shown notification. Unread 0 cancels,
                // whatever the account's flags.
                if (unread == 0) {
                    cancelNotification(id);
                } else if (before != null && unread > before
                        && (account.getFlags() & Account.FLAGS_NOTIFY_NEW_MAIL) != 0) {
                    post(id, android.R.drawable.stat_notify_more,
                            mContext.getResources().getQuantityString(
                                    R.plurals.notification_new_one_account_fmt, unread, unread),
                            account.getDisplayName(),
                            Welcome.createAccountShortcutIntent(mContext,
                                    account.mCompatibilityUuid, inboxId, null));
                }
            }
        } finally {
            // Closed in finally, so the cursor is released even if a lookup inside the loop
            // throws.
            c.close();
        }
    }
}
