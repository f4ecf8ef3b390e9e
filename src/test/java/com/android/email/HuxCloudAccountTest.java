/*
 * Drives two cloud accounts against a GreenMail store that is wrapped by CloudMailServer. The test
 * appends messages straight into one shared UnifiedInbox folder and runs Controller's mail check
 * twice. After each check it queries the local provider to see which account's mailboxes hold each
 * message, which covers a server-side expunge, a read flag and a new arrival. It then queues two
 * forwards of the first message in a's outbox. It checks that both forwards are sent, move to Sent
 * and reach the cloud server with the body text and the attachment data.
 */
package com.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.android.email.mail.stub.CloudMailServer;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Mailbox;
import com.motorola.huxemail.utilities.HuxEmailUtils;

import jakarta.mail.Flags;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Two cloud ("hux_imap") accounts behind one cloud login: the unified inbox is synced (later by
 * QRESYNC with VANISHED) and each message lands in the account its source header names; a forward
 * keeps the original's attachment on the server (APPEND CATENATE, GENURLAUTH, SMTP BURL).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, manifest = Config.NONE)
public class HuxCloudAccountTest {
    public static final String ORIGINAL = "X-VZW-SOURCE-USER: a@web.example\r\nFrom: c@x.example\r\n"
            + "Subject: report\r\nContent-Type: multipart/mixed; boundary=BB\r\n\r\n--BB\r\n"
            + "Content-Type: text/plain\r\n\r\nsee attachment\r\n--BB\r\nContent-Type: application/pdf;"
            + " name=r.pdf\r\nContent-Disposition: attachment; filename=r.pdf\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\nJVBERi0x\r\n--BB--\r\n";

    /**
     * Both cloud accounts share the same login, token and CloudMailServer ports, so they differ
     * only in email address. The address is saved before the system folders are created, and the
     * account is read back so the caller gets the stored row.
     */
    public static Account account(Context c, CloudMailServer cloud, String email) {
        Account a = MailTestSupport.account(c, "hux_imap", cloud.getImapPort(), "hux_smtp",
                cloud.getSmtpPort(), "5551234", "tok");
        a.mEmailAddress = email;
        a.update(c, a.toContentValues());
        HuxEmailUtils.createSystemFolders(c, a.mId);
        return Account.restoreAccountWithId(c, a.mId);
    }

    private static int count(Context c, long mailboxId) {
        return EmailContent.count(c, EmailContent.Message.CONTENT_URI, "mailboxKey=" + mailboxId,
                null);
    }

    /**
     * Assumes the mailbox holds at least one message, because getLong on an empty cursor throws.
     * It is only called where the mailbox is known to hold exactly one, so "first" is unambiguous.
     */
    private static long firstId(Context c, long mailboxId) {
        android.database.Cursor cur = c.getContentResolver().query(
                EmailContent.Message.CONTENT_URI, EmailContent.ID_PROJECTION,
                "mailboxKey=" + mailboxId, null, null);
        try {
            cur.moveToFirst();
            return cur.getLong(0);
        } finally {
            cur.close();
        }
    }

    @Test
    public void qresyncSyncMapsToSourceAccountsAndSmartForward() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        MailTestSupport.setUpProviders();
        // Built with no ServerSetup, so GreenMail opens no ports of its own; the accounts connect
        // to the ports that CloudMailServer reports.
        GreenMail store = new GreenMail(new ServerSetup[0]);
        store.start();
        CloudMailServer cloud = new CloudMailServer(store);
        // The login and password match the ones account() gives every cloud account, so both
        // accounts sign in as this one user.
        GreenMailUser user = store.setUser("5551234@cloud.example", "5551234", "tok");
        MailFolder unified = store.getManagers().getImapHostManager().createMailbox(user,
                "UnifiedInbox");
        unified.appendMessage(GreenMailUtil.newMimeMessage(ORIGINAL), new Flags(), new Date());
        // Keeps the UID of the message for b so the second phase can expunge exactly that message.
        long bUid = unified.appendMessage(GreenMailUtil.newMimeMessage("X-VZW-SOURCE-USER: "
                + "b@web.example\r\nSubject: for b\r\n\r\nb\r\n"), new Flags(), new Date());
        unified.appendMessage(GreenMailUtil.newMimeMessage("X-VZW-SOURCE-USER: a@web.example\r\n"
                + "Subject: sent by a\r\n\r\ns\r\n"), new Flags("vSent"), new Date());
        // The accounts are created after the server content exists, so the first check sees all
        // three messages.
        Account a = account(c, cloud, "a@web.example");
        Account b = account(c, cloud, "b@web.example");
        long aInbox = Mailbox.findMailboxOfType(c, a.mId, Mailbox.TYPE_INBOX);
        long bInbox = Mailbox.findMailboxOfType(c, b.mId, Mailbox.TYPE_INBOX);
        Controller ctl = Controller.getInstance(c);
        ctl.setProviderContext(c);
        MailTestSupport.Recorder rec = new MailTestSupport.Recorder();
        MessagingController.getInstance(c, ctl).addListener(rec);
        try {
            // Only a's mail is checked, yet b's inbox fills as well, because both accounts read
            // the same unified folder. The second argument is the tag passed on to the listener.
            ctl.serviceCheckMail(a.mId, 1);
            rec.await("checkMailFinished");
            // The three appended messages split one to a's inbox, one to b's inbox and one to a's
            // Sent.
            assertEquals(1, count(c, aInbox));
            assertEquals(1, count(c, bInbox));
            assertEquals(1, count(c, Mailbox.findMailboxOfType(c, a.mId, Mailbox.TYPE_SENT)));

            // Server side: "for b" expunged, the report read, a new message for b
            unified.getMessage(bUid).setFlag(Flags.Flag.DELETED, true);
            unified.expunge();
            // UID 1 is the first message appended, the report, which now sits in a's inbox.
            unified.getMessage(1).setFlag(Flags.Flag.SEEN, true);
            unified.appendMessage(GreenMailUtil.newMimeMessage("X-VZW-SOURCE-USER: b@web.example"
                    + "\r\nSubject: new for b\r\n\r\nn\r\n"), new Flags(), new Date());
            ctl.serviceCheckMail(a.mId, 2);
            rec.await("checkMailFinished");
            assertEquals(1, EmailContent.count(c, EmailContent.Message.CONTENT_URI,
                    "mailboxKey=" + bInbox + " AND subject='new for b'", null));
            // b's inbox still holds one message: "for b" was removed by the expunge and "new for
            // b" was added.
            assertEquals(1, count(c, bInbox));
            assertEquals(1, EmailContent.count(c, EmailContent.Message.CONTENT_URI,
                    "mailboxKey=" + aInbox + " AND flagRead=1", null));

            // Forwards of the report: its attachment by URL (flag 0x20000), then the whole original
            long outbox = Mailbox.findMailboxOfType(c, a.mId, Mailbox.TYPE_OUTBOX);
            long sent = Mailbox.findMailboxOfType(c, a.mId, Mailbox.TYPE_SENT);
            EmailContent.Message report =
                    EmailContent.Message.restoreMessageWithId(c, firstId(c, aInbox));
            EmailContent.Attachment original =
                    EmailContent.Attachment.restoreAttachmentsWithMessageId(c, report.mId)[0];
            // Each pass builds a fresh outbox message that points at the report through mSourceKey
            // and copies the original attachment's name, type, location and size. Only the message
            // flags differ between the two passes.
            for (int flags : new int[] {0x20000, 0}) {
                EmailContent.Message fwd = new EmailContent.Message();
                fwd.mAccountKey = a.mId;
                fwd.mMailboxKey = outbox;
                fwd.mFlags = flags;
                fwd.mFrom = Address.pack(new Address[] {new Address("a@web.example")});
                fwd.mTo = Address.pack(new Address[] {new Address("bob@x.example")});
                fwd.mSubject = "Fwd: report";
                fwd.mText = "fyi";
                fwd.mSourceKey = report.mId;
                fwd.save(c);
                EmailContent.Attachment att = new EmailContent.Attachment();
                att.mFileName = original.mFileName;
                att.mMimeType = original.mMimeType;
                att.mLocation = original.mLocation;
                att.mSize = original.mSize;
                att.mFlags = 0x100;
                att.mMessageKey = fwd.mId;
                att.mAccountKey = a.mId;
                att.save(c);
                // Sends a's outbox and waits for its completion event. The forward must then have
                // moved from the outbox to Sent.
                ctl.sendPendingMessages(a.mId);
                assertEquals("sendCompleted " + a.mId, rec.await("send"));
                assertEquals(sent, EmailContent.Message.restoreMessageWithId(c, fwd.mId).mMailboxKey);
            }
            // One message reaches the cloud's SMTP side per pass, so the count is two.
            assertEquals(2, cloud.received.size());
            for (String m : cloud.received) {
                assertTrue(m, m.contains("Znlp") && m.contains("JVBERi0x")); // "fyi" in base64
            }
            // 3 appended at first, minus the expunged "for b", plus "new for b", gives 3, so
            // neither forward left a message behind in the folder.
            assertEquals(3, unified.getMessageCount()); // the appended copies are gone
        } finally {
            cloud.stop();
            store.stop();
        }
    }
}
