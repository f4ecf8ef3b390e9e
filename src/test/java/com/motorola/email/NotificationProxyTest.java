/*
 * Posts a messages-not-sent notification for a saved account that has an outbox, then replays the
 * tap on it. The saved content intent goes to NotificationProxy.onReceive, which must cancel the
 * notification and start Welcome. Welcome, built with that forwarded intent, must in turn start an
 * activity whose extras name the account and its outbox.
 */
package com.motorola.email;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.android.email.NotificationController;
import com.android.email.activity.EmailActivity;
import com.android.email.activity.Welcome;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Mailbox;
import com.motorola.emailcommon.provider.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationProxyTest {

    @Test
    public void tappedNotificationOpensItsMailboxAndGoesAway() {
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.setEmailAddress("user@example.com");
        account.save(app);
        Mailbox outbox = Mailbox.newSystemMailbox(account.mId, Mailbox.TYPE_OUTBOX, "Outbox");
        outbox.save(app);
        NotificationController.getInstance(app).showMessagesNotSentNotification(account.mId,
                new MessagingException(MessagingException.IOERROR));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Takes the first notification that was posted.
        Notification n = shadowOf(nm).getAllNotifications().get(0);

        // The shadow exposes the Intent saved in the PendingIntent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        new NotificationProxy().onReceive(app, tap);
        // No notifications remain after the tap is handled.
        assertEquals(0, shadowOf(nm).size());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), open.getComponent().getClassName());

        // The -1 defaults make a missing extra fail the assertions below.
        open = shadowOf(org.robolectric.Robolectric.buildActivity(Welcome.class, open).setup()
                .get()).getNextStartedActivity();
        assertEquals(outbox.mId, open.getLongExtra("MAILBOX_ID", -1));
        assertEquals(account.mId, open.getLongExtra("ACCOUNT_ID", -1));
    }
}
