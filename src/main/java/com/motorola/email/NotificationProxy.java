/*
 * Builds the PendingIntents returned for send-failed and quota-exceeded notifications and handles
 * them when they fire: the receiver cancels the notification and starts the intent from
 * Welcome.createAccountShortcutIntent for that account and mailbox. The account UUID, mailbox id
 * and notification id travel as intent extras, and the same three values set the PendingIntent
 * request code. Both public factories build the same kind of intent and differ only in which
 * mailbox id their callers pass.
 */
package com.motorola.email;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.email.NotificationController;
import com.android.email.activity.Welcome;

import java.util.UUID;

/**
 * Receives proxied notification intents and starts the intent that actually performs
 * the navigation.
 */
public class NotificationProxy extends BroadcastReceiver {

    private static final String ACTION_PROXIED_NOTIFICATION = "com.motorola.email.PROXIED_NOTIFICATION";

    private static final String NOTIFICATION_TYPE = "notification_type";
    private static final String ACCOUNT_UUID = "account_uuid";
    private static final String MAILBOX_ID = "mailbox_id";
    private static final String NOTIFICATION_ID = "notification_id";

    /**
     * This is the only type the receiver acts on, and it is the value the factories put in
     * NOTIFICATION_TYPE.
     */
    private static final int NOTIFICATION_OPEN_MAILBOX_AND_DISMISS = 0;

    public static PendingIntent getSendMessagesFailedNotificationIntent(Context context,
            String accountUuid, long outboxMailboxId, int notificationId) {
        return getOpenMailboxAndDismissNotificationIntent(context, accountUuid, outboxMailboxId,
                notificationId);
    }

    public static PendingIntent getMailboxQuotaExceededNotificationIntent(Context context,
            String accountUuid, long sendFailedMailboxId, int notificationId) {
        return getOpenMailboxAndDismissNotificationIntent(context, accountUuid,
                sendFailedMailboxId, notificationId);
    }
    
    private static PendingIntent getOpenMailboxAndDismissNotificationIntent(Context context,
            String accountUuid, long mailboxId, int notificationId) {
        Intent i = new Intent(ACTION_PROXIED_NOTIFICATION);
        i.putExtra(NOTIFICATION_TYPE, NOTIFICATION_OPEN_MAILBOX_AND_DISMISS);
        i.putExtra(ACCOUNT_UUID, accountUuid);
        i.putExtra(MAILBOX_ID, mailboxId);
        i.putExtra(NOTIFICATION_ID, notificationId);

        // Request code derived from account, mailbox and notification id
        final int requestCode = getStableRequestCode(accountUuid, mailboxId, notificationId);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching earlier PendingIntent, and
        // FLAG_ONE_SHOT lets it be sent only once.
        return PendingIntent.getBroadcast(context, requestCode, i,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Adds the mailbox id to the UUID's high half and the notification id to its low half, then
     * takes UUID.hashCode, the XOR of the upper and lower 32 bits of (msb ^ lsb). The same three
     * inputs always give the same code. accountUuid must be in UUID text form, or UUID.fromString
     * throws IllegalArgumentException.
     */
    private static int getStableRequestCode(String accountUuid, long mailboxId, int notificationId) {
        final UUID u = UUID.fromString(accountUuid);
        final long msb = u.getMostSignificantBits() + mailboxId;
        final long lsb = u.getLeastSignificantBits() + notificationId;

        final UUID uuidForHash = new UUID(msb, lsb);
        return uuidForHash.hashCode();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A missing type reads as -1 and, like any type other than
        // NOTIFICATION_OPEN_MAILBOX_AND_DISMISS, is ignored.
        final int notificationType = intent.getIntExtra(NOTIFICATION_TYPE, -1);
        switch (notificationType) {
        case NOTIFICATION_OPEN_MAILBOX_AND_DISMISS:
            performOpenMailboxAndDismiss(context, intent);
            break;
        }
    }

    private void performOpenMailboxAndDismiss(Context context, Intent intent) {
        final String accountUuid = intent.getStringExtra(ACCOUNT_UUID);
        final long mailboxId = intent.getLongExtra(MAILBOX_ID, -1L);
        final int notificationId = intent.getIntExtra(NOTIFICATION_ID, -1);
        // Dismiss the notification before opening the mailbox.
        NotificationController.getInstance(context).cancelNotification(notificationId);
        Intent i = Welcome.createAccountShortcutIntent(context, accountUuid, mailboxId, null);
        // A receiver's context has no activity task, so FLAG_ACTIVITY_NEW_TASK is needed to start
        // the activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
