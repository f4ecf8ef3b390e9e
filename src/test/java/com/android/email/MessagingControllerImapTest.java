/*
 * Tests IMAP handling against a loopback GreenMail server, with Controller driving the work and
 * the provider and server folders checked after each step. The first test lists folders, syncs the
 * inbox, and then syncs again after the server marks a message read, expunges one and receives
 * another. The same test downloads an attachment through AttachmentDownloadService and loads a
 * partly stored message in full. It then makes local read, favorite, delete and move changes and
 * syncs so that they reach the server. A second test syncs a quoted-printable body containing an
 * "=" that is not a valid escape.
 */
package com.android.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.android.email.service.AttachmentDownloadService;
import com.android.emailcommon.provider.EmailContent;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Mailbox;
import com.motorola.emailcommon.provider.Message;

import jakarta.mail.Flags;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An IMAP account against GreenMail, driven through Controller as the app drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, manifest = Config.NONE)
public class MessagingControllerImapTest {
    /**
     * IMAP on an ephemeral port; only the first test uses this server, and tearDown stops it after
     * every test.
     */
    private final GreenMail mServer = new GreenMail(new ServerSetup(0, "127.0.0.1", "imap"));

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Returns the first message with that subject in the mailbox, or null when there is none.
     */
    private static Message find(Context c, long mailboxId, String subject) {
        android.database.Cursor cur = c.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, "mailboxKey=? AND subject=?",
                new String[] {Long.toString(mailboxId), subject}, null);
        try {
            return cur.moveToFirst() ? Message.restoreMessageWithId(c, cur.getLong(0)) : null;
        } finally {
            cur.close();
        }
    }

    @Test
    public void listSyncLoadAndUpsync() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        MailTestSupport.setUpProviders();
        mServer.start();
        GreenMailUser user = mServer.setUser("u@example.com", "u", "pw");
        mServer.getManagers().getImapHostManager().createMailbox(user, "Work");
        mServer.getManagers().getImapHostManager().createMailbox(user, "Trash");
        MailFolder inbox = mServer.getManagers().getImapHostManager().getInbox(user);
        user.deliver(GreenMailUtil.newMimeMessage("From: Ann <ann@example.com>\r\nSubject: one\r\n"
                + "Content-Type: multipart/mixed; boundary=B\r\n\r\n--B\r\nContent-Type: text/plain\r\n\r\n"
                + "first body\r\n--B\r\nContent-Type: application/octet-stream; name=\"a.bin\"\r\n"
                + "Content-Disposition: attachment; filename=\"a.bin\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\nAAECAw==\r\n--B--\r\n"));
        user.deliver(GreenMailUtil.newMimeMessage("Subject: two\r\n\r\nsecond\r\n"));
        user.deliver(GreenMailUtil.newMimeMessage("Subject: three\r\n\r\nthird\r\n"));
        // The SMTP port of 1 is never used, since nothing is sent.
        Account account = MailTestSupport.account(c, "imap", mServer.getImap().getPort(), "smtp", 1,
                "u", "pw");
        Controller ctl = Controller.getInstance(c);
        ctl.setProviderContext(c);
        MailTestSupport.Recorder rec = new MailTestSupport.Recorder();
        MessagingController.getInstance(c, ctl).addListener(rec);

        ctl.updateMailboxList(account.mId);
        rec.await("listFoldersFinished");
        Mailbox box = Mailbox.restoreMailboxOfType(c, account.mId, Mailbox.TYPE_INBOX);
        assertNotNull(Mailbox.restoreMailboxForPath(c, account.mId, "Work"));

        ctl.updateMailbox(account.mId, box.mId, true);
        // The first sync reports all 3 delivered messages as new.
        assertEquals("syncFinished " + box.mId + " 3", rec.await("sync"));
        Message one = find(c, box.mId, "one");
        assertEquals("first body", EmailContent.Body.restoreBodyTextWithMessageId(c, one.mId).trim());

        // On the server: "one" read, "two" expunged, "four" new
        inbox.getMessage(Long.parseLong(one.mServerId)).setFlag(Flags.Flag.SEEN, true);
        inbox.getMessage(Long.parseLong(find(c, box.mId, "two").mServerId))
                .setFlag(Flags.Flag.DELETED, true);
        inbox.expunge();
        user.deliver(GreenMailUtil.newMimeMessage("Subject: four\r\n\r\nfourth\r\n"));
        ctl.updateMailbox(account.mId, box.mId, true);
        // Only "four" is new; the read flag and the expunge show up as changes to known messages.
        assertEquals("syncFinished " + box.mId + " 1", rec.await("sync"));
        assertTrue(Message.restoreMessageWithId(c, one.mId).mFlagRead);
        assertNull(find(c, box.mId, "two"));

        EmailContent.Attachment att =
                EmailContent.Attachment.restoreAttachmentsWithMessageId(c, one.mId)[0];
        // loadAttachment only queues the download; starting AttachmentDownloadService by hand
        // carries it out.
        ctl.loadAttachment(att.mId, one.mId, account.mId);
        Robolectric.buildService(AttachmentDownloadService.class).create().startCommand(0, 1);
        rec.await("loadAttachmentFinished");
        att = EmailContent.Attachment.restoreAttachmentWithId(c, att.mId);
        assertEquals(4, att.mSize);
        assertArrayEquals(new byte[] {0, 1, 2, 3}, c.getContentResolver()
                .openInputStream(Uri.parse(att.mContentUri)).readAllBytes());
        // A message known only partly is loaded whole for viewing
        Message four = find(c, box.mId, "four");
        // Marking "four" as partially loaded and deleting its body makes loadMessageForView fetch
        // it again from the server.
        ContentValues partial = new ContentValues();
        partial.put("flagLoaded", EmailContent.Message.FLAG_LOADED_PARTIAL);
        c.getContentResolver().update(Uri.withAppendedPath(EmailContent.Message.CONTENT_URI,
                Long.toString(four.mId)), partial, null, null);
        c.getContentResolver().delete(EmailContent.Body.CONTENT_URI, "messageKey=?",
                new String[] {Long.toString(four.mId)});
        ctl.loadMessageForView(four.mId);
        rec.await("loadMessageFinished");
        assertEquals("fourth", EmailContent.Body.restoreBodyTextWithMessageId(c, four.mId).trim());

        // Local changes through Controller (and a move as the move command writes it), upsynced
        Message three = find(c, box.mId, "three");
        ctl.setMessageRead(three.mId, true);
        ctl.setMessageFavorite(account.mId, three.mId, true);
        // Deleting "one" moves it to Trash on the next upsync.
        ctl.deleteMessage(one.mId);
        ContentValues cv = new ContentValues();
        cv.put("mailboxKey", Mailbox.restoreMailboxForPath(c, account.mId, "Work").mId);
        // Writing through SYNCED_CONTENT_URI records the mailbox change as a move that needs
        // upsync, as the move command does.
        c.getContentResolver().update(Uri.withAppendedPath(EmailContent.Message.SYNCED_CONTENT_URI,
                Long.toString(four.mId)), cv, null, null);
        // The Controller calls apply their writes asynchronously, so the loop polls until "three"
        // is read and favorite and "one" has left the inbox. It has no upper bound.
        while (EmailContent.count(c, EmailContent.Message.CONTENT_URI, "flagRead=1 AND "
                + "flagFavorite=1 AND mailboxKey=" + box.mId, null) == 0
                || find(c, box.mId, "one") != null) {
            Thread.sleep(50);
        }
        ctl.updateMailbox(account.mId, box.mId, true);
        rec.await("syncFinished");
        Flags flags = inbox.getMessage(Long.parseLong(three.mServerId)).getFlags();
        assertTrue(flags.contains(Flags.Flag.SEEN) && flags.contains(Flags.Flag.FLAGGED));
        // The inbox held one, three and four; with one sent to Trash and four sent to Work, only
        // three remains.
        assertEquals(1, inbox.getMessageCount());
        Mailbox work = Mailbox.restoreMailboxForPath(c, account.mId, "Work");
        ctl.updateMailbox(account.mId, work.mId, true);
        // numNew is 0 although the server's Work folder holds the moved message, which already
        // exists locally.
        assertEquals("syncFinished " + work.mId + " 0", rec.await("sync"));
        // Each folder holds exactly one message: "four" in Work and "one" in Trash.
        for (String name : new String[] {"Work", "Trash"}) {
            assertEquals(1, mServer.getManagers().getImapHostManager().getFolder(user, name)
                    .getMessageCount());
        }
    }

    @Test
    public void quotedPrintableTextWithAStrayEqualsSignIsSynced() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        MailTestSupport.setUpProviders();
        GreenMail server = MailTestSupport.startImapSmtp();
        try {
            // In quoted-printable, "=3D" decodes to "=", while "=2 " is not a valid escape; the
            // expected text keeps that "=2" unchanged.
            server.setUser("u@example.com", "u", "pw").deliver(GreenMailUtil.newMimeMessage(
                    "Subject: qp\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
                    + "1+1=2 and x=3D1\r\n"));
            // syncedImap installs a fresh Controller and syncs the folder list and the inbox
            // before returning.
            Account account = MailTestSupport.syncedImap(c, server, new MailTestSupport.Recorder());
            Message qp = find(c, Mailbox.findMailboxOfType(c, account.mId, Mailbox.TYPE_INBOX), "qp");
            assertEquals("1+1=2 and x=1",
                    EmailContent.Body.restoreBodyTextWithMessageId(c, qp.mId).trim());
        } finally {
            server.stop();
        }
    }
}
