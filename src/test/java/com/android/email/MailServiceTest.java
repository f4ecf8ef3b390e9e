/*
 * Runs MailService under Robolectric against GreenMail servers on loopback and checks its results
 * through MessagingController callbacks and provider counts. One test gives a push account an IDLE
 * connection and delivers mail during it. Another test reads the alarm that a reschedule sets,
 * advances the clock past it, and checks mail once normally and once after the in-memory schedule
 * is cleared, when only the inbox's stored sync time decides. Two more tests send an
 * accounts-changed broadcast, run the service intent it starts, and count which accounts,
 * mailboxes and messages remain.
 */
package com.android.email;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.android.email.mail.Store;
import com.android.email.service.MailService;
import com.android.emailcommon.provider.EmailContent;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Mailbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The mail service: IDLE on the inbox of a push account, where new mail starts a mail check, and
 * the scheduled check of an account with a sync interval, also in a new process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, manifest = Config.NONE)
public class MailServiceTest {
    @Test
    public void newMailDuringIdleStartsSync() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        MailTestSupport.setUpProviders();
        // IMAP only, on an ephemeral port. The SMTP port of 1 given to the account is never
        // contacted in this test.
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", "imap"));
        server.start();
        GreenMailUser user = server.setUser("u@example.com", "u", "pw");
        Account account = MailTestSupport.account(c, "imap", server.getImap().getPort(), "smtp", 1,
                "u", "pw");
        account.mSyncInterval = Account.CHECK_INTERVAL_PUSH;
        account.update(c, account.toContentValues());
        Mailbox.newSystemMailbox(account.mId, Mailbox.TYPE_INBOX, "INBOX").save(c);
        MailTestSupport.Recorder rec = new MailTestSupport.Recorder();
        MessagingController.getInstance(c, null).addListener(rec);
        try {
            // The reschedule command is what starts push for accounts whose interval is
            // CHECK_INTERVAL_PUSH.
            Robolectric.buildService(MailService.class,
                    new Intent(MailService.ACTION_RESCHEDULE)).create().startCommand(0, 1);
            // Waits before delivering so that the message arrives after the service has had time
            // to connect.
            Thread.sleep(1500);
            user.deliver(GreenMailUtil.newMimeMessage("Subject: pushed\r\n\r\nnew\r\n"));
            rec.await("checkMailFinished " + account.mId);
            assertEquals(1, EmailContent.count(c, EmailContent.Message.CONTENT_URI,
                    "subject='pushed'", null));
        } finally {
            // Stopped in finally so the push connection does not outlive the server or leak into
            // later tests.
            Store.getInstance(account, c).stopPushMode(account.mId, "INBOX");
            server.stop();
        }
    }

    @Test
    public void scheduledCheckRunsWhenDue() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        MailTestSupport.setUpProviders();
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", "pop3"));
        server.start();
        GreenMailUser user = server.setUser("u@example.com", "u", "pw");
        // Delivered before the account exists, so the first scheduled check has exactly one
        // message to fetch.
        user.deliver(GreenMailUtil.newMimeMessage("Subject: scheduled\r\n\r\nx\r\n"));
        Account account = MailTestSupport.account(c, "pop3", server.getPop3().getPort(), "smtp", 1,
                "u", "pw");
        // A sync interval of 15 means minutes, as the alarm check below shows.
        account.mSyncInterval = 15;
        account.update(c, account.toContentValues());
        MailTestSupport.Recorder rec = new MailTestSupport.Recorder();
        MessagingController.getInstance(c, Controller.getInstance(c)).addListener(rec);
        Controller.getInstance(c).setProviderContext(c);
        try {
            Robolectric.buildService(MailService.class,
                    new Intent(MailService.ACTION_RESCHEDULE)).create().startCommand(0, 1);
            android.app.AlarmManager alarms = c.getSystemService(android.app.AlarmManager.class);
            // 15 minutes is 15 × 60000 = 900000 ms after the current elapsed time, set by the
            // reschedule.
            assertEquals(android.os.SystemClock.elapsedRealtime() + 15 * 60000L,
                    org.robolectric.Shadows.shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
            // Advancing 16 minutes puts the clock one minute past that due time, so the next check
            // command finds the account due.
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(16));
            Robolectric.buildService(MailService.class,
                    new Intent(MailService.ACTION_CHECK_MAIL)).create().startCommand(0, 2);
            rec.await("checkMailFinished " + account.mId);
            assertEquals(1, EmailContent.count(c, EmailContent.Message.CONTENT_URI,
                    "subject='scheduled'", null));

            // A new process, 16 minutes on, keeps nothing of that check: its inbox's last sync
            // tells when the next one is due
            org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(
                    MailService.class, "sNextCheck").clear();
            user.deliver(GreenMailUtil.newMimeMessage("Subject: later\r\n\r\nx\r\n"));
            android.content.ContentValues cv = new android.content.ContentValues();
            // A sync time 16 minutes in the past is more than the 15-minute interval, so the
            // account counts as due again. The update sets it on every inbox-type mailbox, which
            // here is only this account's inbox.
            cv.put("syncTime", System.currentTimeMillis() - 16 * 60000L);
            c.getContentResolver().update(Mailbox.CONTENT_URI, cv, "type=?",
                    new String[] {Integer.toString(Mailbox.TYPE_INBOX)});
            Robolectric.buildService(MailService.class,
                    new Intent(MailService.ACTION_CHECK_MAIL)).create().startCommand(0, 3);
            rec.await("checkMailFinished " + account.mId);
            assertEquals(1, EmailContent.count(c, EmailContent.Message.CONTENT_URI,
                    "subject='later'", null));
        } finally {
            server.stop();
        }
    }

    /**
     * The system account of a cloud account is removed elsewhere (the cloud client's wipe): on
     * the change the account goes too, with its mailboxes and mail.
     */
    @Test
    public void accountGoesWithItsSystemAccount() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        MailTestSupport.setUpProviders();
        // Ports of 1 are never contacted; only the "hux_imap" receive type matters, so that the
        // account is treated as a cloud account.
        Account account = MailTestSupport.account(c, "hux_imap", 1, "hux_smtp", 1, "u", "pw");
        Mailbox inbox = Mailbox.newSystemMailbox(account.mId, Mailbox.TYPE_INBOX, "INBOX");
        inbox.save(c);
        EmailContent.Message m = new EmailContent.Message();
        m.mAccountKey = account.mId;
        m.mMailboxKey = inbox.mId;
        m.save(c);
        android.accounts.AccountManager am = android.accounts.AccountManager.get(c);
        // The system account carries the same email address as the local account, which is how the
        // two are paired.
        android.accounts.Account system =
                new android.accounts.Account(account.mEmailAddress, "com.verizon.hux.email");
        // Added and then explicitly removed, so AccountManager no longer lists it when the
        // broadcast arrives.
        org.robolectric.Shadows.shadowOf(am).addAccount(system);
        am.removeAccountExplicitly(system);

        new com.motorola.email.service.MailServiceBroadcastReceiver().onReceive(c,
                new Intent(android.accounts.AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        // The receiver only starts the service, so the started intent is taken from the shadow
        // application and run directly to do the removal.
        Intent start = org.robolectric.Shadows.shadowOf((android.app.Application) c)
                .getNextStartedService();
        Robolectric.buildService(MailService.class, start).create().startCommand(0, 1);
        // The account, its inbox and its message are all removed.
        assertEquals(0, EmailContent.count(c, Account.CONTENT_URI, null, null));
        assertEquals(0, EmailContent.count(c, Mailbox.CONTENT_URI, null, null));
        assertEquals(0, EmailContent.count(c, EmailContent.Message.CONTENT_URI, null, null));
    }

    /**
     * An account still in setup keeps the system account just added for it when another
     * account's system account is removed meanwhile; only that other account goes.
     */
    @Test
    public void accountInSetupKeepsItsSystemAccount() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        MailTestSupport.setUpProviders();
        // This account has no system account, so it stands for "another account's system account
        // is removed" and is expected to go.
        MailTestSupport.account(c, "imap", 1, "smtp", 1, "u", "pw");
        Account added = MailTestSupport.account(c, "imap", 1, "smtp", 1, "v", "pw");
        // FLAGS_INCOMPLETE marks the account as still in setup.
        added.mFlags |= Account.FLAGS_INCOMPLETE;
        added.update(c, added.toContentValues());
        android.accounts.AccountManager am = android.accounts.AccountManager.get(c);
        org.robolectric.Shadows.shadowOf(am).addAccount(
                new android.accounts.Account(added.mEmailAddress, "com.android.email"));

        new com.motorola.email.service.MailServiceBroadcastReceiver().onReceive(c,
                new Intent(android.accounts.AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        Intent start = org.robolectric.Shadows.shadowOf((android.app.Application) c)
                .getNextStartedService();
        Robolectric.buildService(MailService.class, start).create().startCommand(0, 1);
        // Of the two accounts only the incomplete one remains.
        assertEquals(1, EmailContent.count(c, Account.CONTENT_URI, null, null));
        // Its newly added system account survives the reconciliation.
        assertEquals(1, am.getAccountsByType("com.android.email").length);
    }
}
