/*
 * Shows and cancels one login-failure notification for an email account, using a lazily created
 * singleton that holds the application context and the system NotificationManager.
 * showLoginFailedNotification builds broadcast PendingIntents for tapping and dismissing, then
 * posts under the fixed id 1. A static flag blocks repeat posts until clearLoginFailedNotification
 * or cancelSncAuthErrorNotification resets it, and cancelSncAuthErrorNotification removes the
 * notification by that same id.
 */
package com.motorola.hux.sncclient.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.android.emailcommon.provider.Account;
import com.google.common.annotations.VisibleForTesting;
import com.motorola.hux.sncclient.R;

public class SncNotificationController {
    /*
     * A unique instance of this class.
     */
    private static SncNotificationController sInstance;

    /** The {@link android.content.Context} to use. */
    private final Context mContext;

    /*
     * The {@link android.app.NotificationManager} for showing the notification.
     */
    private final NotificationManager mNotificationManager;

    /**
     * Static, so it is shared by every instance. It is set after posting and reset by the clear
     * and cancel methods, so a second post waits until one of them runs.
     */
    private static boolean sIsNotificationShown = false;

    /**
     * Package-visible for tests; production code goes through getInstance.
     */
    @VisibleForTesting
    SncNotificationController(Context context) {
        mContext = context.getApplicationContext();
        mNotificationManager =
           (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Synchronized so that only one instance is created; the context passed on later calls is
     * ignored.
     */
    public static synchronized SncNotificationController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SncNotificationController(context);
        }
        return sInstance;
    }

    /**
     * Builds a notification with the system warning icon and the current time. A null
     * newEmailCount becomes 0, and isSyncNotification makes it ongoing, so the user cannot swipe
     * it away.
     */
    private Notification createAccountErrorNotification(final Account account, String ticker,
            final CharSequence contentTitle, final String contentText,
            final PendingIntent clickIntent, final Bitmap accountPicture,
            final Integer newEmailCount, final boolean isError,
            boolean isSyncNotification, PendingIntent clearIntent) {

        Notification.Builder builder = new Notification.Builder(mContext)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(clickIntent)
                .setDeleteIntent(clearIntent)
                .setLargeIcon(accountPicture)
                .setNumber(newEmailCount != null ? newEmailCount : 0)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setWhen(System.currentTimeMillis())
                .setTicker(ticker)
                .setOngoing(isSyncNotification);

        return builder.getNotification();
    }

    /**
     * Passes no picture, no count and a non-ongoing flag, so the user can dismiss it, which fires
     * clearIntent.
     */
    private void showAccountErrorNotification(Account account, String ticker, String title,
            String text, PendingIntent pendingIntent, int id, PendingIntent clearIntent) {
        Notification notification =
                createAccountErrorNotification(account, ticker,
                        title, text, pendingIntent, null /* accountPicture */,
                        null /* newMessageCount */, true, false, clearIntent);
        // Posting with an id already in use replaces that notification rather than adding a second
        // one.
        mNotificationManager.notify(id, notification);
    }

    /**
     * Does nothing if the id no longer resolves to an account or the flag shows a notification
     * already posted. Both PendingIntents use request code 0, but their actions differ, so they
     * stay distinct. FLAG_UPDATE_CURRENT updates any matching PendingIntent that already exists.
     */
    public void showLoginFailedNotification(long accountId) {
        Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account != null && !sIsNotificationShown) {
            Intent invalidateTokenIntent = new Intent("com.motorola.hux.sncclient.INVALIDATE_TOKEN");
            Intent invalidateTokenClearIntent = new Intent(
                "com.motorola.hux.sncclient.INVALIDATE_TOKEN_CLEAR");

            PendingIntent notificationIntent = null;
            if (invalidateTokenIntent != null) {
              notificationIntent = PendingIntent
                .getBroadcast(mContext, 0, invalidateTokenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            PendingIntent clearNotificationIntent = null;
            if (invalidateTokenClearIntent != null) {
              clearNotificationIntent = PendingIntent
                .getBroadcast(mContext, 0, invalidateTokenClearIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // The ticker string also serves as the title, with the account display name as the
            // body. Id 1 must match the id cancelled in cancelSncAuthErrorNotification.
            showAccountErrorNotification(account,
                    mContext.getString(R.string.password_notification_ticker),
                    mContext.getString(R.string.password_notification_ticker),
                    account.getDisplayName(), notificationIntent, 1,
                    clearNotificationIntent);

            sIsNotificationShown = true;
        }
    }

    /**
     * Resets only the flag and leaves any posted notification on screen; the next login failure
     * posts again and replaces it under id 1.
     */
    public void clearLoginFailedNotification() {
        sIsNotificationShown = false;
    }

    /**
     * Cancels only when the flag shows a post from this process; if the flag was already cleared,
     * a visible notification stays.
     */
    public void cancelSncAuthErrorNotification() {
        if (sIsNotificationShown) {
            mNotificationManager.cancel(1);
            sIsNotificationShown = false;
        }
    }
}
