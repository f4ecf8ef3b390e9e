/*
 * End-to-end tests of the Exchange engine. setUp gives each test a fresh email provider, device
 * policy state and free storage, a server with one account, and an ExchangeService that is created
 * and bound for the app. Tests then create an account, start the service or call its binder, and
 * poll with await until the provider or the server account shows the result. tearDown stops the
 * service's threads and the server and puts back the app's Controller singleton. The helpers
 * account, syncedAccount and syncedMessage build on each other in that order and, with await and
 * the fields, are also used by ExchangeServiceMoreTest.
 */
package com.rentebex.eas.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.email.Controller;
import com.android.email.service.AttachmentDownloadService;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.service.IEmailService;
import com.rentebex.eas.stub.EasStubAccount;
import com.rentebex.eas.stub.EasStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Jobs of the Exchange engine through ExchangeService's binder against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeServiceTest {
    /**
     * Package-private, like several helpers below, so ExchangeServiceMoreTest can read them
     * through its own instance of this class.
     */
    EasStubServer mServer;
    EasStubAccount mAlice;
    private Context mContext;
    /**
     * Controls the created ExchangeService; setUp creates it and tearDown destroys it through
     * shutDown.
     */
    ServiceController<ExchangeService> mController;
    /**
     * asInterface on the service's own binder returns the in-process implementation, so calls on
     * it run on the calling test thread.
     */
    IEmailService mService;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // A singleton of an earlier test (its new-mail watch) may have bound the provider to its
        // own context after that test ended; this test's provider starts on this test's database.
        Robolectric.setupContentProvider(com.motorola.email.provider.MotorolaEmailProvider.class,
                EmailContent.AUTHORITY);
        // The device meets the server's policy and has room to sync
        org.robolectric.shadows.ShadowDevicePolicyManager dpm = Shadows.shadowOf(
                mContext.getSystemService(android.app.admin.DevicePolicyManager.class));
        dpm.setActiveAdmin(new android.content.ComponentName(mContext,
                com.android.email.SecurityPolicy.PolicyAdmin.class));
        dpm.setActivePasswordSufficient(true);
        // Reports the data directory with total, free and available blocks all at 100000, so to a
        // storage check it looks entirely free.
        org.robolectric.shadows.ShadowStatFs.registerStats(
                android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
        // Each test gets a new server with the first account on it, whose folders the tests fill
        // and inspect.
        mServer = new EasStubServer();
        mAlice = mServer.addAccount("alice@example.com", "alice", "pw", "Alice Adams");
        // The app's controller of an earlier test keeps that test's context: a new one for this
        // test, the earlier one put back after (the mail tests' MessagingController keeps it)
        mAppController = ReflectionHelpers.getStaticField(Controller.class, "sInstance");
        // With sInstance cleared, Controller.getInstance in this test builds a new controller on
        // this test's context.
        ReflectionHelpers.setStaticField(Controller.class, "sInstance", null);
        // The engine is created and registered for binding before mService is taken from a second
        // onBind call.
        mController = bindEngine(mContext);
        mService = IEmailService.Stub.asInterface(mController.get().onBind(
                new Intent(mContext, ExchangeService.class)));
    }

    /**
     * Holds whatever Controller.sInstance was before setUp, possibly null, for tearDown to put
     * back.
     */
    private Object mAppController;

    @After
    public void tearDown() throws Exception {
        shutDown(mController, mServer);
        ReflectionHelpers.setStaticField(Controller.class, "sInstance", mAppController);
    }

    /**
     * Destroys the service and waits for its threads to end: a thread left running would reach
     * the email provider after the test and bring this test's database into the next one.
     */
    @SuppressWarnings("unchecked")
    public static void shutDown(ServiceController<ExchangeService> c, EasStubServer server)
            throws Exception {
        // The threads are collected inside the lock, so the list matches the moment sStop is set.
        List<Thread> threads = new ArrayList<Thread>();
        synchronized (ReflectionHelpers.getStaticField(ExchangeService.class, "sSyncLock")) {
            // no thread starts from now on, so these are all there will be
            ReflectionHelpers.setStaticField(ExchangeService.class, "sStop", true);
            threads.add(ReflectionHelpers.getStaticField(ExchangeService.class, "sServiceThread"));
            // Each AbstractSyncService in the service's mServiceMap contributes its mThread.
            for (AbstractSyncService s : ((Map<Long, AbstractSyncService>) ReflectionHelpers
                    .getField(c.get(), "mServiceMap")).values()) {
                threads.add(s.mThread);
            }
        }
        // The joins come after both the destroy and the server stop. Each one waits at most 20
        // seconds, and join does not throw on a timeout, so a thread still alive by then is left
        // running and the method returns normally.
        c.destroy();
        server.stop();
        for (Thread t : threads) {
            // A null entry, such as a field that was never assigned, is skipped.
            if (t != null) t.join(20000);
        }
    }

    /**
     * Creates the service and binds it for the app, which reaches it by binding. The policy
     * singletons keep the device policy manager of the test that made them: the engine asks this
     * test's.
     */
    public static ServiceController<ExchangeService> bindEngine(Context context) {
        // Cleared before the service is created, so any of these singletons built from here on is
        // made against this test's device policy manager.
        for (Class<?> c : new Class<?>[] {com.android.email.SecurityPolicy.class,
                com.motorola.email.DevicePolicyManagerEx.class,
                com.motorola.email.mmi.epm.MotDPMHelper.class}) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        Intent i = new Intent(context, ExchangeService.class);
        // create runs onCreate only; onStartCommand is left to the tests, which call
        // startCommand(0, 1) once an account exists.
        ServiceController<ExchangeService> c = Robolectric.buildService(ExchangeService.class, i).create();
        // Registers the binder under the service's component, so a bindService from the app for
        // ExchangeService gets this instance's binder.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(context, ExchangeService.class), c.get().onBind(i));
        com.android.email.MailTestSupport.forgetAccounts();
        return c;
    }

    /**
     * Serves autodiscover on port 443 (the engine always asks that port of the mail domain) of a
     * loopback address of its own, which it returns as the mail domain.
     */
    public static String listenForAutodiscover(EasStubServer server) throws Exception {
        // Two random octets choose among 250 by 250 hosts, the last octet in 1..250 so it is never
        // 0; a random host lets each call bind port 443 on an address of its own.
        java.util.Random r = new java.util.Random();
        String host = "127.9." + r.nextInt(250) + "." + (1 + r.nextInt(250));
        server.listenHttps(host, 443);
        return host;
    }

    /**
     * Points the eas scheme at the server's local port with no transport flags; the password is
     * the one every account in these tests is added with on the server.
     */
    private HostAuth hostAuth(String user) {
        HostAuth ha = new HostAuth();
        ha.setConnection("eas", "127.0.0.1", mServer.port(), HostAuth.FLAG_NONE);
        ha.setLogin(user, "pw");
        return ha;
    }

    /** Waits, running the main looper, until the condition holds. */
    void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked first, so one that already holds returns at once. Each round
        // runs the main looper, so broadcasts and handler work posted to it get done, then sleeps
        // 50 ms to let the engine threads move. After 20 seconds the next false check fails the
        // test with "timed out", about 400 rounds at most.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    Account account() {
        return account("alice");
    }

    /** The user's EAS account that pushes, with mail sync on. */
    Account account(String user) {
        // Each call saves a new account row for the user on the device, and save gives it its mId.
        Account a = new Account();
        a.mEmailAddress = user + "@example.com";
        a.mDisplayName = user;
        // Push, so later mail reaches the device without another startCommand, as the first test
        // checks.
        a.mSyncInterval = Account.CHECK_INTERVAL_PUSH;
        a.mHostAuthRecv = hostAuth(user);
        a.save(mContext);
        android.accounts.Account systemAccount = new android.accounts.Account(a.mEmailAddress, "com.android.exchange");
        // Turns on both the global auto-sync switch and this system account's switch for the email
        // authority; the system account has the account's address and the com.android.exchange
        // type.
        ContentResolver.setMasterSyncAutomatically(true);
        ContentResolver.setSyncAutomatically(systemAccount, EmailContent.AUTHORITY, true);
        return a;
    }

    private int count(android.net.Uri uri, String selection) {
        return EmailContent.count(mContext, uri, selection, null);
    }

    /**
     * A template with one %s for the subject and CRLF line ends as in a raw message; the
     * plain-text body Hello is what fullBodyIsLoaded and the forward test look for.
     */
    private static final String MAIL = "From: bob@example.com\r\nTo: alice@example.com\r\nSubject: %s\r\n"
            + "Content-Type: text/plain\r\n\r\nHello\r\n";

    @Test
    public void syncBringsFoldersAndMailAndPushWakesIt() throws Exception {
        // The mail is on the server before the account exists, so the first sync has to bring it
        // down.
        mServer.deliver(mAlice, String.format(MAIL, "first"));
        account();
        mController.startCommand(0, 1);
        await(() -> count(EmailContent.Message.CONTENT_URI, "subject='first'") == 1);
        // One trash mailbox shows that the folder list synced, and the Model entry shows that
        // device information reached the server.
        assertEquals(1, count(Mailbox.CONTENT_URI, "type=" + Mailbox.TYPE_TRASH));
        assertNotNull(mAlice.deviceInfo.get("Model"));
        // No further startCommand follows, so only push can bring this second message down.
        mServer.deliver(mAlice, String.format(MAIL, "second"));
        await(() -> count(EmailContent.Message.CONTENT_URI, "subject='second'") == 1);
    }

    @Test
    public void serverChangesAndDeletesReachTheProvider() throws Exception {
        // The second message goes in first; syncedMessage then adds first and syncs, so both are
        // on the device before the server edits.
        mServer.deliver(mAlice, String.format(MAIL, "second"));
        syncedMessage();
        await(() -> count(EmailContent.Message.CONTENT_URI, "subject='second'") == 1);
        EasStubAccount.Folder inbox = mAlice.folderOfType(2);
        // Iterates over a copy because removeItem changes the folder's item map while the loop
        // runs.
        for (EasStubAccount.Item item : new java.util.ArrayList<>(inbox.items().values())) {
            // first gets its Read property replaced by 1, and any other item, here only second, is
            // deleted on the server.
            if (EasStubServer.text(EasStubServer.findProp(item, "Subject")).equals("first")) {
                item.props.remove(EasStubServer.findProp(item, "Read"));
                item.props.add(EasStubServer.el("Email:", "Read", 1));
                mAlice.changeItem(item);
            } else {
                mAlice.removeItem(inbox, item.serverId);
            }
        }
        // Waits for the deletion to reach the provider, then for the read state, reloading the row
        // through message on each poll.
        await(() -> count(EmailContent.Message.CONTENT_URI, "subject='second'") == 0);
        await(() -> message("first").mFlagRead);
    }

    @Test
    public void localReadFlagAndMoveGoUp() throws Exception {
        EmailContent.Message m = syncedMessage();
        // written as Controller's setMessageRead/setMessageFavorite/deleteMessage write them
        android.net.Uri uri = android.content.ContentUris.withAppendedId(
                EmailContent.Message.SYNCED_CONTENT_URI, m.mId);
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("flagRead", true);
        cv.put("flagFavorite", true);
        com.android.email.activity.eas.FlagsHelper.flagSet(mContext, m.mId);
        mContext.getContentResolver().update(uri, cv, null, null);
        EasStubAccount.Item item = mAlice.folderOfType(2).items().values().iterator().next();
        // Passes once the server item has Read 1 and a Flag whose FlagStatus is 2; i stays -1 when
        // there is no Flag or no FlagStatus child, and that fails the check.
        await(() -> {
            org.kxml2.kdom.Element f = EasStubServer.findProp(item, "Flag");
            int i = f == null ? -1 : f.indexOf(null, "FlagStatus", 0);
            return "1".equals(EasStubServer.text(EasStubServer.findProp(item, "Read")))
                    && i >= 0 && "2".equals(EasStubServer.text(f.getElement(i)));
        });
        cv.clear();
        // A move is written as the account's trash mailbox id in mailboxKey; success is the item
        // leaving folder type 2 for folder type 4 on the server.
        cv.put("mailboxKey", Mailbox.findMailboxOfType(mContext, m.mAccountKey, Mailbox.TYPE_TRASH));
        mContext.getContentResolver().update(uri, cv, null, null);
        await(() -> mAlice.folderOfType(2).items().isEmpty()
                && mAlice.folderOfType(4).items().size() == 1);
    }

    /**
     * Reads the first row with this subject into a Message.
     */
    private EmailContent.Message message(String subject) {
        try (android.database.Cursor c = mContext.getContentResolver().query(
                EmailContent.Message.CONTENT_URI, EmailContent.Message.CONTENT_PROJECTION,
                "subject=?", new String[] {subject}, null)) {
            c.moveToFirst();
            return EmailContent.getContent(c, EmailContent.Message.class);
        }
    }

    /**
     * Builds on syncedAccount, and the message is delivered first so the first inbox sync brings
     * it down.
     */
    EmailContent.Message syncedMessage() throws Exception {
        mServer.deliver(mAlice, String.format(MAIL, "first"));
        syncedAccount();
        await(() -> count(EmailContent.Message.CONTENT_URI, "subject='first'") == 1);
        return message("first");
    }

    @Test
    public void fullBodyIsLoaded() throws Exception {
        EmailContent.Message m = syncedMessage();
        // The body is filled in asynchronously, so the result is polled; mTextContent +
        // mHtmlContent turns a null part into the text null, so either part may be missing without
        // an exception.
        mService.mxLoadMore(m.mId);
        await(() -> {
            EmailContent.Body b = EmailContent.Body.restoreBodyWithMessageId(mContext, m.mId);
            return b != null && String.valueOf(b.mTextContent + b.mHtmlContent).contains("Hello");
        });
    }

    /** An account whose folder list has synced; returns it with its mailboxes made. */
    Account syncedAccount() throws Exception {
        Account a = account();
        mController.startCommand(0, 1);
        // The folder sync is over once its key is stored: until then a restarted account thread
        // starts the hierarchy again from key 0, which replaces every mailbox.
        await(() -> {
            String key = Account.restoreAccountWithId(mContext, a.mId).mSyncKey;
            return count(Mailbox.CONTENT_URI, "type=" + Mailbox.TYPE_TRASH) == 1
                    && key != null && !"0".equals(key);
        });
        // Returns a fresh read of the row, so mSyncKey and the other stored fields reflect the
        // finished folder sync rather than the object account() built.
        return Account.restoreAccountWithId(mContext, a.mId);
    }

    @Test
    public void outboxMailIsSent() throws Exception {
        EasStubAccount bob = mServer.addAccount("bob@example.com", "bob", "pw", "Bob");
        Account a = syncedAccount();
        EmailContent.Message m = new EmailContent.Message();
        m.mSubject = "lunch";
        m.mText = "at noon";
        m.mFrom = "alice@example.com";
        m.mTo = "bob@example.com";
        m.mTimeStamp = System.currentTimeMillis();
        // The message is queued with sendMessage and the sending is requested through the binder;
        // one new item in the recipient's folder of type 2 shows delivery.
        EasOutboxService.sendMessage(mContext, a.mId, m);
        mService.sendMail(a.mId);
        await(() -> bob.folderOfType(2).items().size() == 1);
        long outbox = Mailbox.findMailboxOfType(mContext, a.mId, Mailbox.TYPE_OUTBOX);
        // it leaves the Outbox (the server's Sent Items copy may sync back)
        await(() -> count(EmailContent.Message.CONTENT_URI, "mailboxKey=" + outbox) == 0);
    }

    @Test
    public void replyGoesAsSmartReply() throws Exception {
        EasStubAccount bob = mServer.addAccount("bob@example.com", "bob", "pw", "Bob");
        EmailContent.Message orig = syncedMessage();
        EmailContent.Message m = new EmailContent.Message();
        m.mSubject = "Re: first";
        m.mText = "Thanks";
        m.mFrom = "alice@example.com";
        m.mTo = "bob@example.com";
        // The reply flag and mSourceKey point at the synced original, and the recipient's copy is
        // expected to contain that original under the separator line.
        m.mFlags = EmailContent.Message.FLAG_TYPE_REPLY;
        m.mSourceKey = orig.mId;
        m.mTimeStamp = System.currentTimeMillis();
        EasOutboxService.sendMessage(mContext, orig.mAccountKey, m);
        mService.sendMail(orig.mAccountKey);
        await(() -> bob.folderOfType(2).items().size() == 1);
        assertTrue(bob.folderOfType(2).items().values().iterator().next().mime
                .contains("-----Original Message-----"));
    }

    @Test
    public void foldersAreCreatedRenamedAndDeletedOnTheServer() throws Exception {
        Account a = syncedAccount();
        long inbox = Mailbox.findMailboxOfType(mContext, a.mId, Mailbox.TYPE_INBOX);
        // Each folder call is expected to return 1; the new mailbox is found as the account's
        // mailbox of TYPE_MAIL, and its server id ties it to the server folder through the rename
        // and the delete.
        assertEquals(1, mService.mxCreateFolder(a.mId, inbox, "Projects", Mailbox.TYPE_MAIL));
        long id = Mailbox.restoreMailboxOfType(mContext, a.mId, Mailbox.TYPE_MAIL).mId;
        Mailbox created = Mailbox.restoreMailboxWithId(mContext, id);
        assertEquals("Projects", mAlice.folder(created.mServerId).name);
        assertEquals(1, mService.mxRenameFolder(a.mId, id, "Plans"));
        assertEquals("Plans", mAlice.folder(created.mServerId).name);
        assertEquals(1, mService.mxDeleteFolder(a.mId, id, false));
        assertEquals(null, mAlice.folder(created.mServerId));
    }

    @Test
    public void outOfOfficeIsSetAndRead() throws Exception {
        Account a = syncedAccount();
        com.android.emailcommon.eas.ExchangeContent.OofSettings oof =
                new com.android.emailcommon.eas.ExchangeContent.OofSettings();
        oof.mOofState = 1;
        oof.mInternalEnabled = 1;
        oof.mInternalReplyMessage = "Away";
        // Sets out-of-office with an internal reply, then reads it back; the returned Bundle has
        // the status under oof_status and the settings under oof_data.
        assertEquals(1, mService.mxSetOOF(a.mId, oof));
        Bundle b = mService.mxGetOOF(a.mId, 0);
        assertEquals(1, b.getInt("oof_status"));
        com.android.emailcommon.eas.ExchangeContent.OofSettings got = b.getParcelable("oof_data");
        assertEquals(1, got.mOofState);
        assertEquals("Away", got.mInternalReplyMessage);
    }

    @Test
    public void serverSearchFillsTheSearchMailbox() throws Exception {
        mServer.deliver(mAlice, String.format(MAIL, "budget plan"));
        mServer.deliver(mAlice, String.format(MAIL, "holiday"));
        Account a = syncedAccount();
        long inbox = Mailbox.findMailboxOfType(mContext, a.mId, Mailbox.TYPE_INBOX);
        long dest = EasOutboxService.findOrCreateMailboxOfType(mContext, a.mId, Mailbox.TYPE_SEARCH);
        com.android.emailcommon.service.SearchParams params =
                new com.android.emailcommon.service.SearchParams(inbox, "budget");
        // Only the budget message matches, so both the returned count and the rows in the
        // destination mailbox are 1.
        assertEquals(1, mService.searchMessages(a.mId, params, dest));
        assertEquals(1, count(EmailContent.Message.CONTENT_URI, "mailboxKey=" + dest));
    }

    @Test
    public void savedRecoveryPasswordReachesTheServer() throws Exception {
        syncedAccount();
        // the device keeps the password the user saved and tells the app's device admin
        ReflectionHelpers.<Map<String, Object>>getStaticField(
                com.motorola.app.epm.MotDevicePolicyManagerExt.class, "sSettings")
                .put("recoveryPassword", "secret");
        mContext.sendBroadcast(new Intent("com.motorola.app.action.ACTION_RECOVERY_PASSWORD_SAVE"));
        await(() -> "secret".equals(mAlice.recoveryPassword));
    }

    @Test
    public void twoMeetingResponsesSentAtOnceBothReachTheServer() throws Exception {
        EasStubAccount bob = mServer.addAccount("bob@example.com", "bob", "pw", "Bob");
        // Two invitations, each a text/calendar REQUEST with its own UID and the recipient account
        // as organizer.
        for (String uid : new String[] {"review", "lunch"}) {
            mServer.deliver(mAlice, "From: bob@example.com\r\nTo: alice@example.com\r\nSubject: " + uid
                    + "\r\nContent-Type: text/calendar; method=REQUEST\r\n\r\nBEGIN:VCALENDAR\r\n"
                    + "METHOD:REQUEST\r\nBEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTART:20300101T100000Z\r\n"
                    + "DTEND:20300101T110000Z\r\nORGANIZER:MAILTO:bob@example.com\r\nEND:VEVENT\r\n"
                    + "END:VCALENDAR\r\n");
        }
        syncedAccount();
        await(() -> count(EmailContent.Message.CONTENT_URI, "subject in ('review','lunch')") == 2);
        // as the message view answers two invitations one after the other
        Controller.getInstance(mContext).sendMeetingResponse(message("review").mId, 1);
        Controller.getInstance(mContext).sendMeetingResponse(message("lunch").mId, 1);
        // The expected end state is two items in the first account's folder of type 8 and two
        // messages in the organizer's folder of type 2, and then both invitation messages gone
        // from the provider.
        await(() -> mAlice.folderOfType(8).items().size() == 2 && bob.folderOfType(2).items().size() == 2);
        await(() -> count(EmailContent.Message.CONTENT_URI, "subject in ('review','lunch')") == 0);
    }

    @Test
    public void attachmentIsListedAndDownloadedForTheMessageView() throws Exception {
        mServer.deliver(mAlice, "From: bob@example.com\r\nTo: alice@example.com\r\nSubject: report\r\n"
                + "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\n"
                + "See attached\r\n--b\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; "
                + "filename=report.txt\r\n\r\nfigures\r\n--b--\r\n");
        syncedAccount();
        // The attachment row for report.txt appears only once the sync has listed the message's
        // attachment part.
        await(() -> count(EmailContent.Attachment.CONTENT_URI, "fileName='report.txt'") == 1);
        EmailContent.Message m = message("report");
        long id = EmailContent.Attachment.restoreAttachmentsWithMessageId(mContext, m.mId)[0].mId;
        // as MessageView asks for it; the download service runs while there are accounts
        Controller.getInstance(mContext).loadAttachment(id, m.mId, m.mAccountKey);
        // The download service is created and started by hand here; once it has run, the
        // attachment row gains an mContentUri that the content resolver can open.
        Robolectric.buildService(AttachmentDownloadService.class).create().startCommand(0, 1);
        await(() -> EmailContent.Attachment.restoreAttachmentWithId(mContext, id).mContentUri != null);
        java.io.InputStream in = mContext.getContentResolver().openInputStream(android.net.Uri.parse(
                EmailContent.Attachment.restoreAttachmentWithId(mContext, id).mContentUri));
        assertEquals("figures", new String(org.apache.commons.io.IOUtils.toByteArray(in)));
    }

    @Test
    public void sharedResourcesAreListedAndFetched() throws Exception {
        // The server's documents map a path to bytes; the folder query lists the documents under
        // server_path for the account named by account_id.
        mServer.documents.put("//fs/docs/plan.txt", "plan".getBytes());
        Account a = syncedAccount();
        android.database.Cursor c = mContext.getContentResolver().query(
                android.provider.EasSharedResources.SharedResourcesFolder.CONTENT_URI.buildUpon()
                        .appendQueryParameter("account_id", Long.toString(a.mId))
                        .appendQueryParameter("server_path", "//fs/docs").build(),
                new String[] {"path_link", "display_name"}, null, null, null);
        // The projection puts path_link at 0 and display_name at 1, and path_link is what
        // mxLoadSharedResources is given to fetch the file.
        assertTrue(c.moveToFirst());
        assertEquals("plan.txt", c.getString(1));
        // Marks external storage as mounted so getExternalFilesDir returns a directory to write
        // into.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(
                android.os.Environment.MEDIA_MOUNTED);
        java.io.File dir = mContext.getExternalFilesDir(null);
        mService.mxLoadSharedResources(a.mId, 0, 0, c.getString(0), dir.getPath());
        assertEquals("plan", new String(java.nio.file.Files.readAllBytes(
                new java.io.File(dir, "plan.txt").toPath())));
    }

    @Test
    public void sharedResourceIsFetchedWhole() throws Exception {
        // 300 bytes of one letter; the whole file must arrive, which the test checks by length
        // alone.
        byte[] plan = new byte[300];
        java.util.Arrays.fill(plan, (byte) 'p');
        mServer.documents.put("//fs/docs/long.txt", plan);
        Account a = syncedAccount();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(
                android.os.Environment.MEDIA_MOUNTED);
        java.io.File dir = mContext.getExternalFilesDir(null);
        mService.mxLoadSharedResources(a.mId, 0, 0, "//fs/docs/long.txt", dir.getPath());
        assertEquals(300, new java.io.File(dir, "long.txt").length());
    }

    /** A self-signed certificate of bob, base64 DER. */
    private static String certificate() throws Exception {
        // A 2048-bit RSA key pair. Subject and issuer are the same name, so the certificate signs
        // itself, with serial 1 and validity from 86400000 ms (one day) before now to one day
        // after. It is signed with SHA256withRSA, and the DER bytes are returned base64-encoded.
        java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        java.security.KeyPair kp = g.generateKeyPair();
        org.bouncycastle.asn1.x500.X500Name name =
                new org.bouncycastle.asn1.x500.X500Name("CN=Bob,E=bob@example.com");
        long now = System.currentTimeMillis();
        org.bouncycastle.cert.X509CertificateHolder h =
                new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(name,
                        java.math.BigInteger.ONE, new java.util.Date(now - 86400000L),
                        new java.util.Date(now + 86400000L), name, kp.getPublic())
                .build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA")
                        .build(kp.getPrivate()));
        return java.util.Base64.getEncoder().encodeToString(h.getEncoded());
    }

    @Test
    public void recipientCertificatesAreFetchedAndValidated() throws Exception {
        EasStubAccount bob = mServer.addAccount("bob@example.com", "bob", "pw", "Bob");
        String cert = certificate();
        bob.certificates.add(cert);
        Account a = syncedAccount();
        // One address is asked for, so a status of 1 comes with exactly one entry in rr_data.
        Bundle rr = mService.mxGetRecipientsInfo(a.mId, new String[] {"bob@example.com"});
        assertEquals(1, rr.getInt("rr_status"));
        assertEquals(1, rr.getParcelableArrayList("rr_data").size());
        // Validated with an empty first array and the certificate in the second, and status 1 is
        // expected.
        Bundle vc = mService.mxValidateCerts(a.mId, new String[0], new String[] {cert}, false);
        assertEquals(1, vc.getInt("vc_status"));
    }

    @Test
    public void validateProvisionsAndReturnsThePolicy() throws Exception {
        // validate needs only a HostAuth, so no account is saved or synced first; the result
        // carries a code, the protocol version and the server's policy.
        Bundle b = mService.validate(hostAuth("alice"));
        assertEquals(7, b.getInt("validate_result_code"));
        assertEquals("12.1", b.getString("validate_protocol_version"));
        Policy p = b.getParcelable("validate_policy_set");
        assertEquals(4, p.mPasswordMinLength);
    }

    @Test
    public void autodiscoverFindsTheServer() throws Exception {
        // The mail domain is the random loopback host, so autodiscover reaches the server's HTTPS
        // listener on port 443 there.
        String host = listenForAutodiscover(mServer);
        mServer.addAccount("carol@" + host, "carol", "pw", "Carol");
        Bundle b = mService.autoDiscover("carol@" + host, "pw");
        assertEquals(-1, b.getInt("autodiscover_error_code"));
        HostAuth ha = b.getParcelable("autodiscover_host_auth");
        // -1 is the error code expected on success, and the HostAuth it returns points at the
        // server's port on the same loopback address hostAuth uses, with the local part as login.
        assertEquals("127.0.0.1:" + mServer.port(), ha.mAddress);
        assertEquals("carol", ha.mLogin);
    }

    @Test
    public void forwardGoesAsSmartForward() throws Exception {
        EasStubAccount carol = mServer.addAccount("carol@example.com", "carol", "pw", "Carol");
        EmailContent.Message orig = syncedMessage();
        EmailContent.Message m = new EmailContent.Message();
        m.mSubject = "Fw: first";
        m.mText = "FYI";
        m.mFrom = "alice@example.com";
        m.mTo = "carol@example.com";
        // The forward flag and mSourceKey work as in the reply test, but here the expected body
        // has the separator directly followed by the original's Hello.
        m.mFlags = EmailContent.Message.FLAG_TYPE_FORWARD;
        m.mSourceKey = orig.mId;
        m.mTimeStamp = System.currentTimeMillis();
        EasOutboxService.sendMessage(mContext, orig.mAccountKey, m);
        mService.sendMail(orig.mAccountKey);
        await(() -> carol.folderOfType(2).items().size() == 1);
        assertTrue(carol.folderOfType(2).items().values().iterator().next().mime
                .contains("-----Original Message-----\r\nHello"));
    }

    @Test
    public void automaticLookbackComesFromTheItemEstimate() throws Exception {
        // Six messages wait on the server, and the lookback of -2 is written before startCommand,
        // so the engine sees it on its first sync.
        for (int i = 0; i < 6; i++) mServer.deliver(mAlice, String.format(MAIL, "m" + i));
        Account a = account();
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("syncLookback", -2);
        a.update(mContext, cv);
        mController.startCommand(0, 1);
        // 6 items waiting at the first sync key: "One month"
        await(() -> Account.restoreAccountWithId(mContext, a.mId).mSyncLookback == 5);
    }

    @Test
    public void galSearchIsServedByTheGalProvider() throws Exception {
        mServer.addAccount("bob@example.com", "bob", "pw", "Bob Brown");
        Account a = syncedAccount();
        // The GAL query gives the account id and the search text as path segments; columns 1 and 2
        // of GAL_PROJECTION hold the display name and the address, and exactly one entry must
        // match.
        try (android.database.Cursor c = mContext.getContentResolver().query(
                com.android.emailcommon.eas.EasSchema.GAL.GAL_URI.buildUpon()
                        .appendPath(Long.toString(a.mId)).appendPath("brown").build(),
                com.android.emailcommon.eas.EasSchema.GAL.GAL_PROJECTION, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Bob Brown", c.getString(1));
            assertEquals("bob@example.com", c.getString(2));
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void freeBusyComesFromTheCalendar() throws Exception {
        EasStubAccount bob = mServer.addAccount("bob@example.com", "bob", "pw", "Bob");
        // The busy item goes into the other account's folder of type 8 on the server, while the
        // asking account is saved but never synced.
        bob.addItem(bob.folderOfType(8), new ArrayList<>(java.util.Arrays.asList(
                EasStubServer.el("Calendar:", "StartTime", "20300101T100000Z"),
                EasStubServer.el("Calendar:", "EndTime", "20300101T110000Z"),
                EasStubServer.el("Calendar:", "BusyStatus", 2))), null);
        Account a = account();
        // as validated against an Exchange 2010 server: free/busy needs 14.0
        android.content.ContentValues cv = new android.content.ContentValues();
        // Written straight to the account row, since nothing in this test validates or syncs to
        // set it.
        cv.put("protocolVersion", "14.0");
        a.update(mContext, cv);
        com.rentebex.eas.engine.provider.FreeBusyResult r = EasSyncService.getFreeBusy(mContext,
                a.mId, new String[] {"bob@example.com"}, "2030-01-01T09:00:00.000Z",
                "2030-01-01T12:00:00.000Z");
        assertEquals(1, r.errorCode);
        // The six digits match six half hours across the three-hour window asked for, with the two
        // 2s on the hour that the item with BusyStatus 2 covers.
        assertEquals("002200", r.freeBusyData.get(0).get("mergedFreeBusy"));
    }
}
