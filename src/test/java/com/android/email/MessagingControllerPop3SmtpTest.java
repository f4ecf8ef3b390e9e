/*
 * Drives the mail controller and the store against an in-process GreenMail server that speaks POP3
 * and SMTP on loopback and requires a login. Each test calls start once, which starts the server,
 * gives user u the password pw and one delivered message, and makes an account that points at both
 * ports with the password the test passes in. The tests register a MailTestSupport.Recorder on
 * MessagingController and block on its await for the event that each controller call ends with.
 * The server is stopped after every test.
 */
package com.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.android.email.mail.Store;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Mailbox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A POP3 account's mail check and the outbox sent over SMTP with AUTH, against GreenMail. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, manifest = Config.NONE)
public class MessagingControllerPop3SmtpTest {
    /**
     * No port is fixed here, so the tests read the real ports back after start through
     * getPop3().getPort() and getSmtp().getPort().
     */
    private final GreenMail mServer = new GreenMail(new ServerSetup[] {
        new ServerSetup(0, "127.0.0.1", "pop3"), new ServerSetup(0, "127.0.0.1", "smtp")});

    @After
    public void tearDown() {
        // Stopping releases the ports and the seeded user, so the next test's start gets a fresh
        // server.
        mServer.stop();
    }

    /**
     * Must run once per test before anything talks to the server. The password goes into the
     * account for both the POP3 and the SMTP login, and the server knows u only with pw, so any
     * other value makes both logins fail.
     */
    private Account start(Context c, String password) {
        MailTestSupport.setUpProviders();
        mServer.start();
        // Without required authentication GreenMail would accept any login, and the wrong-password
        // cases below would not fail.
        mServer.getManagers().getUserManager().setAuthRequired(true);
        GreenMailUser user = mServer.setUser("u@example.com", "u", "pw");
        // The message is delivered before the account exists, so the first mail check finds this
        // one message in the POP3 mailbox.
        user.deliver(GreenMailUtil.newMimeMessage("From: ann@example.com\r\nSubject: pop\r\n\r\n"
                + "pop body\r\n"));
        return MailTestSupport.account(c, "pop3", mServer.getPop3().getPort(), "smtp",
                mServer.getSmtp().getPort(), "u", password);
    }

    @Test
    public void checkMailAndLoadMessage() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Account account = start(c, "pw");
        Controller ctl = Controller.getInstance(c);
        ctl.setProviderContext(c);
        MailTestSupport.Recorder rec = new MailTestSupport.Recorder();
        // The recorder is added before the check starts, so the finish event cannot pass unseen.
        MessagingController.getInstance(c, ctl).addListener(rec);
        ctl.serviceCheckMail(account.mId, 7);
        rec.await("checkMailFinished");
        long inbox = Mailbox.findMailboxOfType(c, account.mId, Mailbox.TYPE_INBOX);
        android.database.Cursor cur = c.getContentResolver().query(
                EmailContent.Message.CONTENT_URI, EmailContent.Message.CONTENT_PROJECTION,
                "mailboxKey=" + inbox, null, null);
        // The seeded message is the only one, so it is expected as the first row of the inbox
        // query.
        cur.moveToFirst();
        EmailContent.Message m = EmailContent.getContent(cur, EmailContent.Message.class);
        cur.close();
        assertEquals("pop", m.mSubject);
        // The body is asserted only after loadMessageForView has finished, and that wait is keyed
        // by an event name that carries the message id.
        ctl.loadMessageForView(m.mId);
        rec.await("loadMessageFinished " + m.mId);
        // trim makes the comparison ignore the line ending that the seeded body ends with.
        assertEquals("pop body", EmailContent.Body.restoreBodyTextWithMessageId(c, m.mId).trim());
    }

    @Test
    public void settingsCheckResultsAsAccountSetupReadsThem() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Account ok = start(c, "pw");
        // The receive side reaches the running POP3 server with the wrong password. Send port 1 is
        // not exercised, because Store covers the receive side only.
        Account wrong = MailTestSupport.account(c, "pop3", mServer.getPop3().getPort(), "smtp", 1,
                "u", "wrong");
        // checkSettings returns a bundle: under validate_result_code the accepted login gives -1
        // and the refused one gives AUTHENTICATION_FAILED.
        assertEquals(-1, Store.getInstance(ok, c).checkSettings().getInt("validate_result_code"));
        assertEquals(MessagingException.AUTHENTICATION_FAILED, Store.getInstance(wrong, c)
                .checkSettings().getInt("validate_result_code"));
    }

    @Test
    public void checkMailWithRejectedLoginFails() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Account account = start(c, "wrong");
        Controller ctl = Controller.getInstance(c);
        ctl.setProviderContext(c);
        MailTestSupport.Recorder rec = new MailTestSupport.Recorder();
        MessagingController.getInstance(c, ctl).addListener(rec);
        ctl.serviceCheckMail(account.mId, 7);
        // await returns the recorded event text, and for this failed check that text names the
        // exception class.
        assertTrue(rec.await("checkMail").contains("AuthenticationFailedException"));
    }

    @Test
    public void outboxSentWithAuthAndFailureReported() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Started with the wrong password, so the first send is refused at SMTP authentication.
        Account account = start(c, "wrong");
        Controller ctl = Controller.getInstance(c);
        ctl.setProviderContext(c);
        MailTestSupport.Recorder rec = new MailTestSupport.Recorder();
        MessagingController.getInstance(c, ctl).addListener(rec);
        // Listing folders first gives the account its local mailboxes, so the Outbox and Sent
        // lookups below find rows.
        ctl.updateMailboxList(account.mId);
        rec.await("listFoldersFinished");
        EmailContent.Message m = new EmailContent.Message();
        m.mAccountKey = account.mId;
        m.mMailboxKey = Mailbox.findMailboxOfType(c, account.mId, Mailbox.TYPE_OUTBOX);
        m.mFrom = Address.pack(new Address[] {new Address("u@example.com")});
        m.mTo = Address.pack(new Address[] {new Address("bob@example.com")});
        m.mSubject = "outgoing";
        m.mText = "hi bob";
        m.save(c);
        long sent = Mailbox.findMailboxOfType(c, account.mId, Mailbox.TYPE_SENT);
        ctl.sendPendingMessages(account.mId);
        // The failure event begins with the message id. sendCompleted still follows a failed
        // round, and waiting for it keeps the second send from overlapping the first.
        assertTrue(rec.await("sendFailed").startsWith("sendFailed " + m.mId));
        rec.await("sendCompleted");

        // The right password is written straight into the send HostAuth row, and the next send
        // reads it from the provider.
        ContentValues cv = new ContentValues();
        cv.put("password", "pw");
        c.getContentResolver().update(android.content.ContentUris.withAppendedId(
                HostAuth.CONTENT_URI, account.mHostAuthKeySend), cv, null, null);
        ctl.sendPendingMessages(account.mId);
        rec.await("sendCompleted");
        // Index 1, because the message that start delivered already sits on the server at index 0.
        assertEquals("outgoing", mServer.getReceivedMessages()[1].getSubject());
        // After a successful send the message row has moved from the Outbox to Sent.
        assertEquals(sent, EmailContent.Message.restoreMessageWithId(c, m.mId).mMailboxKey);
    }

    @Test
    public void tlsAccountIsRefusedWhereTheServerOffersNoTls() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        start(c, "pw");
        for (int flags : new int[] {HostAuth.FLAG_TLS,
                com.motorola.emailcommon.provider.HostAuth.FLAG_AUTO_TLS}) {
            Account account = MailTestSupport.account(c, "pop3", mServer.getPop3().getPort(),
                    "smtp", 1, "u", "pw");
            ContentValues cv = new ContentValues();
            // Each flag is tried on a new account, and FLAG_AUTHENTICATE is kept beside it, so the
            // TLS choice is the only difference between the two rounds.
            cv.put("flags", flags | HostAuth.FLAG_AUTHENTICATE);
            c.getContentResolver().update(android.content.ContentUris.withAppendedId(
                    HostAuth.CONTENT_URI, account.mHostAuthKeyRecv), cv, null, null);
            // The account is restored from the provider because the update changed its HostAuth
            // row, not the object in memory. Required TLS is refused with TLS_REQUIRED. Automatic
            // TLS succeeds with -1 against a server that offers no TLS.
            assertEquals(flags == HostAuth.FLAG_TLS ? MessagingException.TLS_REQUIRED : -1,
                    Store.getInstance(Account.restoreAccountWithId(c, account.mId), c)
                            .checkSettings().getInt("validate_result_code"));
        }
    }
}
