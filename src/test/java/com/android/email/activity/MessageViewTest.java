/*
 * Robolectric tests of the message view and of the replies, forwards and attachment openings
 * started from it. Messages are saved straight into the provider, synced over IMAP from a
 * GreenMail server, pushed by the EAS engine from a stub server, or fetched from a cloud stub over
 * a GreenMail store. Each helper returns the stored message's id, which view and respond open.
 * Server-backed tests poll with settle until a sync, send or download lands, then read the result
 * from the server side or the provider, and stop their servers in finally.
 */
package com.android.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.email.Controller;
import com.android.email.HuxCloudAccountTest;
import com.android.email.MailTestSupport;
import com.android.email.MessagingController;
import com.android.email.R;
import com.android.email.mail.stub.CloudMailServer;
import com.android.email.service.AttachmentDownloadService;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.provider.Mailbox;
import com.motorola.email.controller.MotorolaController;
import com.motorola.email.service.EmlEmailSaver;
import com.motorola.email.utils.ResourceManager;
import com.motorola.emailcommon.utility.Utility;
import com.rentebex.eas.engine.ExchangeService;
import com.rentebex.eas.engine.ExchangeServiceTest;
import com.rentebex.eas.engine.smime.SmimeMailTest;
import com.rentebex.eas.stub.EasStubAccount;
import com.rentebex.eas.stub.EasStubServer;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Flags;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;

/** A signed message with an attachment: body, attachment, the signer's certificate, .eml saving. */
@RunWith(RobolectricTestRunner.class)
public class MessageViewTest {
    /** The controller keeps each account id's kind: each test's accounts start afresh. */
    @Before
    @After
    public void freshController() {
        // Runs both before and after each test, so no controller left by an earlier test is seen
        // and none is left behind.
        Controller.injectMockControllerForTest(null);
    }

    /**
     * Builds a self-signed X.509 certificate, with the same name as subject and issuer, serial 1,
     * and signed with SHA256withRSA by a fresh RSA key pair, and returns it as PEM text. Its CN is
     * the name the signature details dialog must show.
     */
    private static String signerPem() throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=Ann Signer,O=Example Org,E=ann@example.com");
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(0), new Date(4102444800000L), name, kp.getPublic());
        StringWriter out = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(out)) {
            w.writeObject(new JcaX509CertificateConverter().getCertificate(b.build(
                    new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()))));
        }
        return out.toString();
    }

    /**
     * Walks the view tree depth first and returns the text of every TextView, each followed by a
     * newline. Other leaf views add nothing, so a test can search a whole window's shown text with
     * contains.
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void signedMessageShowsBodyAttachmentAndSigner() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Mailbox inbox = MessageListTest.inbox(context);
        Message m = new Message();
        m.mAccountKey = inbox.mAccountKey;
        m.mMailboxKey = inbox.mId;
        m.mSubject = "Report";
        m.mFrom = "ann@example.com";
        m.mFlagLoaded = Message.FLAG_LOADED_COMPLETE;
        // mSMIMEFlags, together with the signer PEM stored after save once the message has its id,
        // marks the message as signed so the view offers signature details.
        m.mSMIMEFlags = 5;
        m.mHtml = "<p>See the <b>report</b></p>";
        Attachment a = new Attachment();
        a.mFileName = "report.pdf";
        a.mMimeType = "application/pdf";
        // 2048 bytes is shown as "2.0 kB" (2048 / 1024) next to the file name.
        a.mSize = 2048;
        m.mAttachments = new ArrayList<Attachment>();
        m.mAttachments.add(a);
        m.save(context);
        m.setSMIMESignature(context, signerPem());

        MessageView activity = view(context, m.mId);
        // The HTML tags are dropped in the shown text, so "See the <b>report</b>" is found as "See
        // the report".
        String shown = texts(activity.getWindow().getDecorView());
        assertTrue(shown, shown.contains("See the report") && shown.contains("report.pdf (2.0 kB)"));

        TextView signature = null;
        // Scans the touchable views for the one whose text equals the signature-details string. If
        // none matches, signature stays null and the click below fails with a
        // NullPointerException.
        for (View v : activity.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(
                    context.getString(R.string.message_view_signature_details))) {
                signature = (TextView) v;
            }
        }
        signature.performClick();
        MessageListTest.settle();
        // The click opens a dialog, and its whole window text must name the certificate's signer.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String details = texts(dialog.getWindow().getDecorView());
        assertTrue(details, details.contains("Signed by Ann Signer"));

        // Menu item 1 starts the saver service, and the loop skips any services started before it.
        // If the queue runs out first, getNextStartedService gives null and the loop fails.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        Intent saver;
        do {
            saver = shadowOf(activity).getNextStartedService();
        } while (!EmlEmailSaver.class.getName().equals(saver.getComponent().getClassName()));
        assertEquals(m.mId, saver.getLongExtra("message_id", -1));
        // Robolectric does not run started services itself, so the saver is built from the
        // captured intent and given one start command.
        Robolectric.buildService(EmlEmailSaver.class, saver).create().startCommand(0, 1);
        MessageListTest.settle();
        // The saver writes to the public Downloads directory and names the file after the subject,
        // Report.eml. Its text must carry the subject header and the HTML body's content type.
        File saved = new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_DOWNLOADS + "/Report.eml");
        String eml = new String(java.nio.file.Files.readAllBytes(saved.toPath()));
        assertTrue(eml, eml.contains("Subject: Report") && eml.contains("Content-Type: text/html"));
    }

    /** Saving is offered again once the running saver ends (its FINISHED broadcast). */
    @Test
    public void saveWaitsForTheRunningSaver() {
        Context context = RuntimeEnvironment.getApplication();
        Message m = MessageListTest.message(context, MessageListTest.inbox(context),
                "ann@example.com", "s", 1, true, false);
        MessageView activity = view(context, m.mId);
        // Creating the saver, without any start command, is enough for the view to show menu item
        // 1 disabled.
        ServiceController<EmlEmailSaver> saver = Robolectric.buildService(EmlEmailSaver.class)
                .create();
        Menu menu = MessageListTest.optionsMenu(activity);
        assertFalse(menu.findItem(1).isEnabled());
        // After the saver is destroyed and the looper settles, the item in the same Menu read
        // earlier is enabled again.
        saver.destroy();
        MessageListTest.settle();
        assertTrue(menu.findItem(1).isEnabled());
    }

    /** The message view of the message, as the message list opens it. */
    private static MessageView view(Context context, long id) {
        // Only message_id is passed, so the view loads everything else for the message from the
        // provider.
        return Robolectric.buildActivity(MessageView.class, new Intent(context, MessageView.class)
                .putExtra("message_id", id)).setup().get();
    }

    /** Mail delivered to u's IMAP inbox on the server and synced to the app; its id. */
    private static long imapMessage(Context context, GreenMail server,
            MailTestSupport.Recorder rec, String subject, String mime) throws Exception {
        // setUser makes u on the server, and one message built from the subject and the rest of
        // the MIME text is delivered to it. The account is then made and synced, and the message's
        // id is read by subject, giving -1 when no row has it.
        server.setUser("u@example.com", "u", "pw").deliver(GreenMailUtil.newMimeMessage(
                "Subject: " + subject + "\r\n" + mime));
        MailTestSupport.syncedImap(context, server, rec);
        return Utility.getFirstRowLong(context, Message.CONTENT_URI, EmailContent.ID_PROJECTION,
                "subject='" + subject + "'", null, null, 0, -1L);
    }

    /**
     * Item ids in the message view's options menu, passed to performIdentifierAction.
     */
    private static final int MENU_REPLY = 2;
    private static final int MENU_FORWARD = 4;

    /** Opens the message and picks the menu item; the compose screen it starts. */
    private static MessageCompose respond(Context context, long id, int item) {
        // The view's menu is rebuilt and read through the window before the item is performed. The
        // compose activity it asks for is taken from the shadow's started-activity queue, then
        // built and set up, because Robolectric launches no activity by itself.
        MessageView view = view(context, id);
        MessageListTest.optionsMenu(view).performIdentifierAction(item, 0);
        return Robolectric.buildActivity(MessageCompose.class,
                shadowOf(view).getNextStartedActivity()).setup().get();
    }

    /** An IMAP reply reaches the sender with the quoted original, which the server marks answered. */
    @Test
    public void imapReplyIsSentAndMarksOriginalAnswered() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GreenMail server = MailTestSupport.startImapSmtp();
        try {
            // ann exists on the server so that the reply sent over SMTP lands in ann's IMAP inbox,
            // where the test reads it.
            GreenMailUser ann = server.setUser("ann@example.com", "ann", "pw");
            MailTestSupport.Recorder rec = new MailTestSupport.Recorder();
            long id = imapMessage(context, server, rec, "Lunch",
                    "From: Ann <ann@example.com>\r\n\r\nNoon?\r\n");
            // The reply takes the original's subject with a "Re: " prefix, so "Lunch" becomes "Re:
            // Lunch".
            MessageCompose compose = respond(context, id, MENU_REPLY);
            assertEquals("Re: Lunch", ((TextView) compose.findViewById(R.id.subject)).getText()
                    .toString());
            ((TextView) compose.findViewById(R.id.rich_text)).append("Yes");
            MailTestSupport.send(compose);
            // await blocks until the recorder has seen sendCompleted, so ann's inbox is read only
            // once the send is done.
            rec.await("sendCompleted");

            MimeMessage reply = server.getManagers().getImapHostManager().getInbox(ann)
                    .getMessages().get(0).getMimeMessage();
            // Body part 0 is the plain text: the typed "Yes" first, then the attribution line and
            // the original quoted with ">".
            String text = (String) ((Multipart) reply.getContent()).getBodyPart(0).getContent();
            assertTrue(text, text.startsWith("Yes") && text.contains("Ann <ann@example.com> wrote:")
                    && text.contains(">Noon?"));
            // The original still sits in u's inbox on the server, and the reply must have set its
            // ANSWERED flag there.
            GreenMailUser u = server.getManagers().getUserManager().getUser("u");
            assertTrue(server.getManagers().getImapHostManager().getInbox(u).getMessages().get(0)
                    .getFlags().contains(Flags.Flag.ANSWERED));
        } finally {
            server.stop();
        }
    }

    /** A reply marks its original answered and keeps the original's other flags. */
    @Test
    public void replyKeepsTheOriginalsOtherFlags() {
        Context context = RuntimeEnvironment.getApplication();
        Message m = MessageListTest.message(context, MessageListTest.inbox(context),
                "ann@example.com", "Meeting", 1000, true, false);
        // The update replaces the flags column with the invite flag alone.
        ContentValues cv = new ContentValues();
        cv.put("flags", Message.FLAG_INCOMING_MEETING_INVITE); // a meeting request
        m.update(context, cv);
        // onSend is called on the reply screen directly, and settle lets the change to the
        // original's flags land.
        respond(context, m.mId, MENU_REPLY).onSend();
        MessageListTest.settle();
        // The expected flags are an exact value, so any flag the reply drops, or sets beyond it,
        // fails the test.
        assertEquals(4 | 0x40000, Message.restoreMessageWithId(context, m.mId).mFlags);
    }

    /** An IMAP forward carries the original's attachment, never opened: it is downloaded first. */
    @Test
    public void imapForwardCarriesTheUnopenedAttachment() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GreenMail server = MailTestSupport.startImapSmtp();
        ServiceController<AttachmentDownloadService> downloads = null;
        try {
            GreenMailUser ann = server.setUser("ann@example.com", "ann", "pw");
            // The multipart message has a base64 PDF part named r.pdf, and nothing opens it before
            // the forward.
            long id = imapMessage(context, server, new MailTestSupport.Recorder(), "Scan",
                    "From: bob@example.com\r\nContent-Type: multipart/mixed; "
                    + "boundary=B\r\n\r\n--B\r\nContent-Type: text/plain\r\n\r\nSee it\r\n"
                    + "--B\r\nContent-Type: application/pdf; name=r.pdf\r\nContent-Disposition: "
                    + "attachment; filename=r.pdf\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                    + "JVBERi0xLjQK\r\n--B--\r\n");
            MessageCompose compose = respond(context, id, MENU_FORWARD);
            ((TextView) compose.findViewById(R.id.to)).setText("ann@example.com");
            MailTestSupport.send(compose);
            // the download service runs while there are accounts
            downloads = Robolectric.buildService(AttachmentDownloadService.class).create()
                    .startCommand(0, 1);
            MailFolder inbox = server.getManagers().getImapHostManager().getInbox(ann);
            // Polls ann's inbox every 100 ms for up to 200 rounds, about 20 s, because the
            // download and the send run on other threads. The forwarded text must name r.pdf and
            // carry the same base64 data.
            for (int n = 0; n < 200 && inbox.getMessageCount() == 0; n++) {
                Thread.sleep(100);
            }
            String fwd = GreenMailUtil.getWholeMessage(inbox.getMessages().get(0).getMimeMessage());
            assertTrue(fwd, fwd.contains("filename=\"r.pdf\"") && fwd.contains("JVBERi0xLjQK"));
        } finally {
            // downloads stays null if the test fails before the service is built, so only a built
            // service is destroyed.
            if (downloads != null) {
                downloads.destroy();
            }
            server.stop();
        }
    }

    /** The HTML part of a reply to a text message holds the intro and the escaped original. */
    @Test
    public void replyToTextMessageQuotesItInTheHtmlPart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GreenMail server = MailTestSupport.startImapSmtp();
        try {
            GreenMailUser ann = server.setUser("ann@example.com", "ann", "pw");
            MailTestSupport.Recorder rec = new MailTestSupport.Recorder();
            // The reply is sent without any typed text, to an original whose text holds a "<".
            MailTestSupport.send(respond(context, imapMessage(context, server, rec, "Sums",
                    "From: Ann <ann@example.com>\r\n\r\nIs 1 < 2?\r\n"), MENU_REPLY));
            rec.await("sendCompleted");
            // Body part 1 is the HTML part. The "<" and ">" around ann's address and the "<" in "1
            // < 2" must appear there as &lt; and &gt;.
            String html = (String) ((Multipart) server.getManagers().getImapHostManager()
                    .getInbox(ann).getMessages().get(0).getMimeMessage().getContent())
                    .getBodyPart(1).getContent();
            assertTrue(html, html.contains("Ann &lt;ann@example.com&gt; wrote:")
                    && html.contains("Is 1 &lt; 2?"));
        } finally {
            server.stop();
        }
    }

    /** A message known only in part gets its whole body on open. */
    @Test
    public void partialMessageIsLoadedOnOpen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GreenMail server = MailTestSupport.startImapSmtp();
        try {
            long id = imapMessage(context, server, new MailTestSupport.Recorder(), "Long",
                    "\r\nthe whole text\r\n");
            ContentValues partial = new ContentValues();
            // Neither change has a selection, so every message is marked partly loaded and every
            // stored body is removed, leaving the view to fetch the body from the server.
            partial.put("flagLoaded", Message.FLAG_LOADED_PARTIAL);
            context.getContentResolver().update(Message.CONTENT_URI, partial, null, null);
            context.getContentResolver().delete(EmailContent.Body.CONTENT_URI, null, null);
            MessageView view = view(context, id);
            // Up to 10 settle rounds, about 20 s of looper time, wait for the fetched text to
            // show.
            for (int n = 0; n < 10 && !texts(view.getWindow().getDecorView()).contains("whole"); n++) {
                MessageListTest.settle();
            }
            assertTrue(texts(view.getWindow().getDecorView()).contains("the whole text"));
        } finally {
            server.stop();
        }
    }

    /**
     * Mail from bob to alice's Exchange account, pushed to the app by the engine bound for it;
     * the id of the synced message.
     */
    private static long easMessage(Context context, EasStubServer server,
            ServiceController<ExchangeService>[] engine, String subject, String entity) {
        // Adds alice to the stub server and delivers bob's message to her, with headers built from
        // the subject and followed by the given entity.
        EasStubAccount alice = server.addAccount("alice@example.com", "alice", "pw", "Alice");
        server.deliver(alice, "From: bob@example.com\r\nTo: alice@example.com\r\nSubject: "
                + subject + "\r\nMIME-Version: 1.0\r\n" + entity);
        // easAccount makes the app's account for alice and fills engine[0] with the engine's
        // service controller. The one-slot array hands that controller back to the caller, who
        // shuts it down in finally.
        com.android.emailcommon.provider.Account a = MessageComposeTest.easAccount(context, server,
                alice, engine);
        // The account is set to push, and automatic sync is turned on globally and for this
        // account at the provider's authority, all before the engine is started.
        a.mSyncInterval = com.android.emailcommon.provider.Account.CHECK_INTERVAL_PUSH;
        a.save(context);
        ContentResolver.setMasterSyncAutomatically(true);
        ContentResolver.setSyncAutomatically(new android.accounts.Account(a.mEmailAddress,
                "com.android.exchange"), EmailContent.AUTHORITY, true);
        engine[0].startCommand(0, 1);
        long id = -1;
        // Polls up to 20 settle rounds for a message with the subject. -1 comes back if none
        // arrives.
        for (int n = 0; n < 20 && id == -1; n++) {
            MessageListTest.settle();
            id = Utility.getFirstRowLong(context, Message.CONTENT_URI, EmailContent.ID_PROJECTION,
                    "subject='" + subject + "'", null, null, 0, -1L);
        }
        return id;
    }

    /** Exchange mail forwarded from the menu goes as SmartForward: the server adds the original. */
    @Test
    public void exchangeForwardGoesAsSmartForward() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EasStubServer server = new EasStubServer();
        ServiceController<ExchangeService>[] engine = new ServiceController[1];
        try {
            // carol is added first so that the forward has an account to arrive in.
            // folderOfType(2) is the folder read below.
            EasStubAccount carol = server.addAccount("carol@example.com", "carol", "pw", "Carol");
            long id = easMessage(context, server, engine, "Plan",
                    "Content-Type: text/plain\r\n\r\nHello\r\n");
            MessageCompose compose = respond(context, id, MENU_FORWARD);
            ((TextView) compose.findViewById(R.id.to)).setText("carol@example.com");
            MailTestSupport.send(compose);
            // Waits up to 20 settle rounds for carol's folder to get an item, then reads its MIME
            // text. The subject must read "Fwd: Plan", and "Hello" must follow the
            // original-message separator.
            for (int n = 0; n < 20 && carol.folderOfType(2).items().isEmpty(); n++) {
                MessageListTest.settle();
            }
            String mime = carol.folderOfType(2).items().values().iterator().next().mime;
            assertTrue(mime, mime.contains("Subject: Fwd: Plan")
                    && mime.contains("-----Original Message-----\r\nHello"));
        } finally {
            // shutDown stops the engine held in engine[0] along with the stub server.
            ExchangeServiceTest.shutDown(engine[0], server);
        }
    }

    /** A cloud account forwards the original's attachment from the server (CATENATE, BURL). */
    @Test
    public void cloudForwardCarriesTheAttachmentFromTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A GreenMail built with no server setups opens no ports and serves only as the store
        // behind the cloud stub.
        GreenMail store = new GreenMail(new ServerSetup[0]);
        store.start();
        CloudMailServer cloud = new CloudMailServer(store);
        try {
            GreenMailUser user = store.setUser("5551234@cloud.example", "5551234", "tok");
            // The original is appended directly into a UnifiedInbox mailbox made for the user,
            // with no flags set.
            store.getManagers().getImapHostManager().createMailbox(user, "UnifiedInbox")
                    .appendMessage(GreenMailUtil.newMimeMessage(HuxCloudAccountTest.ORIGINAL),
                            new Flags(), new java.util.Date());
            com.motorola.emailcommon.provider.Account a = HuxCloudAccountTest.account(context,
                    cloud, "a@web.example");
            MailTestSupport.Recorder rec = new MailTestSupport.Recorder();
            // The recorder listens on the messaging controller, so await can block on
            // checkMailFinished and later on sendCompleted.
            Controller ctl = Controller.getInstance(context);
            MessagingController.getInstance(context, ctl).addListener(rec);
            ContentResolver.setMasterSyncAutomatically(true);
            ctl.serviceCheckMail(a.mId, 1);
            rec.await("checkMailFinished");
            long id = Utility.getFirstRowLong(context, Message.CONTENT_URI,
                    EmailContent.ID_PROJECTION, "subject='report'", null, null, 0, -1L);
            MessageCompose compose = respond(context, id, MENU_FORWARD);
            ((TextView) compose.findViewById(R.id.to)).setText("bob@x.example");
            MailTestSupport.send(compose);
            rec.await("sendCompleted");
            // cloud.received holds what the stub was given to send. Its first entry must carry the
            // "Fwd: report" subject and part of the attachment's base64 data.
            String sent = cloud.received.get(0);
            assertTrue(sent, sent.contains("Subject: Fwd: report") && sent.contains("JVBERi0x"));
        } finally {
            cloud.stop();
            store.stop();
        }
    }

    /** Mail from bob signed with carl's key: opening it verifies it, and the signer check fails. */
    @Test
    @Config(shadows = SmimeMailTest.ShadowKeyChain.class)
    public void signatureOfAnotherThanTheSenderFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EasStubServer server = new EasStubServer();
        ServiceController<ExchangeService>[] engine = new ServiceController[1];
        try {
            // The key chain shadow is given an identity for carl. The entity is signed-data signed
            // as carl, while the message's From is bob.
            SmimeMailTest.identity("carl@example.com", 1);
            long id = easMessage(context, server, engine, "Deal",
                    SmimeMailTest.pkcs7("signed-data", SmimeMailTest.signed("carl", true)));
            MessageView view = view(context, id);
            int status = 0;
            // Polls until the signed status leaves 0 and 0x10, for up to 20 settle rounds, reading
            // it from the stored message's extended flags.
            for (int n = 0; n < 20 && (status == 0 || status == 0x10); n++) {
                MessageListTest.settle();
                status = com.motorola.emailcommon.provider.Message.getSmimeSignedStatus(
                        com.motorola.emailcommon.provider.Message.restoreMessageWithId(context,
                                id).mMotorolaFlags);
            }
            assertEquals(0x80, status); // invalid sender
            // Even with the signer check failed, the signed content's text is still shown in the
            // view.
            String shown = texts(view.getWindow().getDecorView());
            assertTrue(shown, shown.contains("meet at noon"));
        } finally {
            ExchangeServiceTest.shutDown(engine[0], server);
        }
    }

    /** The server's upper-case type is offered to viewers in the form Android matches. */
    @Test
    public void attachmentOpensWithNormalisedType() {
        Context context = RuntimeEnvironment.getApplication();
        Message m = MessageListTest.message(context, MessageListTest.inbox(context),
                "ann@example.com", "pdf", 1, true, false);
        Attachment a = new Attachment();
        a.mMessageKey = m.mId;
        a.mFileName = "r.pdf";
        // The type is stored in upper case, and a content URI is set so that the tap opens the
        // attachment.
        a.mMimeType = "APPLICATION/PDF";
        a.mContentUri = "content://com.android.email.attachmentprovider/1/1/RAW";
        a.save(context);
        MessageView activity = view(context, m.mId);
        ((ViewGroup) activity.findViewById(R.id.attachments)).getChildAt(0).performClick();
        // The started view intent carries the type in lower case: "APPLICATION/PDF" becomes
        // "application/pdf".
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
    }

    /**
     * Opens the message and taps its attachment, which the download service then fetches; what
     * a second tap in the same view starts.
     */
    private static Intent openAfterDownload(Context context, long id) {
        // On the first tap the attachment has no content URI yet, and the download service is
        // started only after that tap.
        MessageView view = view(context, id);
        ((ViewGroup) view.findViewById(R.id.attachments)).getChildAt(0).performClick();
        MessageListTest.settle();
        ServiceController<AttachmentDownloadService> downloads = Robolectric.buildService(
                AttachmentDownloadService.class).create().startCommand(0, 1);
        try {
            // Polls up to 20 settle rounds until the message's attachment at index 0 gets a
            // content URI, so only the first attachment is watched.
            for (int n = 0; n < 20 && Attachment.restoreAttachmentsWithMessageId(context, id)[0]
                    .mContentUri == null; n++) {
                MessageListTest.settle();
            }
            // One more settle lets the view catch up before the second tap.
            MessageListTest.settle();
            ((ViewGroup) view.findViewById(R.id.attachments)).getChildAt(0).performClick();
            return shadowOf(view).getNextStartedActivity();
        } finally {
            // The download service is destroyed in finally, whether the wait succeeded or failed.
            downloads.destroy();
        }
    }

    /** An IMAP attachment tapped in the view downloads; tapped again, it opens in that view. */
    @Test
    public void downloadedAttachmentOpensInTheSameView() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GreenMail server = MailTestSupport.startImapSmtp();
        try {
            long id = imapMessage(context, server, new MailTestSupport.Recorder(), "Doc",
                    "Content-Type: multipart/mixed; boundary=B\r\n\r\n--B\r\n"
                    + "Content-Type: text/plain\r\n\r\nsee\r\n--B\r\nContent-Type: "
                    + "application/pdf; name=\"d.pdf\"\r\nContent-Disposition: attachment\r\n"
                    + "Content-Transfer-Encoding: base64\r\n\r\nJVBERi0x\r\n--B--\r\n");
            // The expected pair is ACTION_VIEW with the part's declared type, application/pdf.
            Intent open = openAfterDownload(context, id);
            assertEquals(Intent.ACTION_VIEW + " application/pdf", open.getAction() + " "
                    + open.getType());
        } finally {
            server.stop();
        }
    }

    /** An Exchange attachment tapped in the view downloads; tapped again, it opens in that view. */
    @Test
    public void exchangeAttachmentOpensInTheSameView() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EasStubServer server = new EasStubServer();
        ServiceController<ExchangeService>[] engine = new ServiceController[1];
        try {
            long id = easMessage(context, server, engine, "Agenda",
                    "Content-Type: multipart/mixed; boundary=B\r\n\r\n--B\r\nContent-Type: "
                    + "text/plain\r\n\r\nsee\r\n--B\r\nContent-Type: text/plain; name=agenda.txt"
                    + "\r\nContent-Disposition: attachment; filename=agenda.txt\r\n\r\n1. plan"
                    + "\r\n--B--\r\n");
            // its body is in, so opening it calls nothing on the engine
            ContentValues complete = new ContentValues();
            complete.put("flagLoaded", Message.FLAG_LOADED_COMPLETE);
            context.getContentResolver().update(Message.CONTENT_URI, complete, null, null);
            Intent open = openAfterDownload(context, id);
            // The agenda part is declared text/plain, and the opening intent views it with that
            // type.
            assertEquals(Intent.ACTION_VIEW + " text/plain", open.getAction() + " "
                    + open.getType());
        } finally {
            ExchangeServiceTest.shutDown(engine[0], server);
        }
    }

    /** The carrier config package warns on big downloads; on mobile data the dialog asks first. */
    @Test
    public void bigAttachmentOnMobileAsksBeforeDownload() {
        Context context = RuntimeEnvironment.getApplication();
        // A config package is installed whose Resources give a nonzero id only for
        // bool/USER_WARN_BIG_ATTACH. getBoolean returns true for any id, so that warning reads as
        // switched on.
        PackageInfo config = new PackageInfo();
        config.packageName = "com.motorola.emailconfig";
        shadowOf(context.getPackageManager()).installPackage(config);
        Resources own = context.getResources();
        ShadowPackageManager.resources.put(config.packageName, new Resources(own.getAssets(),
                own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return name.equals("bool/USER_WARN_BIG_ATTACH") ? 1 : 0;
            }

            @Override
            public boolean getBoolean(int id) {
                return true;
            }
        });
        // Clearing the resource manager singleton and the injected controller makes both be built
        // again, now seeing the installed package and the network set below.
        ReflectionHelpers.setStaticField(ResourceManager.class, "sInstance", null);
        MotorolaController.injectMockControllerForTest(null);
        // The active network is a connected mobile network, with its type name set to MOBILE by
        // reflection.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, true);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(mobile);
        Mailbox inbox = MessageListTest.inbox(context);
        Message m = MessageListTest.message(context, inbox, "ann@example.com", "big", 1, true, false);
        Attachment a = new Attachment();
        a.mMessageKey = m.mId;
        a.mFileName = "video.mp4";
        // 6 << 20 is 6291456 bytes, which the dialog shows as 6291456 / 1024 = 6144 KB.
        a.mSize = 6 << 20;
        a.save(context);

        MessageView activity = view(context, m.mId);
        ((ViewGroup) activity.findViewById(R.id.attachments)).getChildAt(0).performClick();
        MessageListTest.settle();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("This attachment is 6144 KB. Download it anyway?",
                shadowOf(ask).getMessage().toString());
        // The positive button accepts the download. The singletons are then reset so that later
        // tests do not see this config, and the attachment's flag with value 2 must be set.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MessageListTest.settle();
        ReflectionHelpers.setStaticField(ResourceManager.class, "sInstance", null);
        MotorolaController.injectMockControllerForTest(null);
        assertEquals(2, Attachment.restoreAttachmentWithId(context, a.mId).mFlags & 2);
    }
}
