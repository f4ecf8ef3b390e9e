package com.android.email;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;

import com.android.email.activity.MessageCompose;
import com.android.email.service.MailService;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.motorola.email.controller.MotorolaController;
import com.motorola.email.provider.MotorolaEmailProvider;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Mailbox;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Accounts on loopback servers and a listener that records MessagingController's callbacks. */
public class MailTestSupport {
    /** Registers the email provider; automatic sync is on, as Controller checks mail only then. */
    public static void setUpProviders() {
        android.content.ContentResolver.setMasterSyncAutomatically(true);
        Robolectric.setupContentProvider(MotorolaEmailProvider.class, EmailContent.AUTHORITY);
        forgetAccounts();
    }

    /**
     * The app's controller outlives a test and keeps, per account id (the ids come again in the
     * next test), whether the account was a POP3/IMAP one: this test's accounts are looked up
     * afresh.
     */
    public static void forgetAccounts() {
        Controller.getInstance(RuntimeEnvironment.getApplication()).mLegacyControllerMap.clear();
    }

    public static Account account(Context context, String recv, int recvPort, String send,
            int sendPort, String login, String password) {
        HostAuth in = new HostAuth();
        in.setConnection(recv, "127.0.0.1", recvPort, HostAuth.FLAG_NONE);
        in.setLogin(login, password);
        in.save(context);
        HostAuth out = new HostAuth();
        out.setConnection(send, "127.0.0.1", sendPort, HostAuth.FLAG_NONE);
        out.setLogin(login, password);
        out.save(context);
        Account account = new Account();
        account.mEmailAddress = login + "@example.com";
        account.mDisplayName = login;
        account.mHostAuthKeyRecv = in.mId;
        account.mHostAuthKeySend = out.mId;
        account.save(context);
        return Account.restoreAccountWithId(context, account.mId);
    }

    /** GreenMail serving IMAP and SMTP on loopback. */
    public static GreenMail startImapSmtp() {
        GreenMail server = new GreenMail(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", "imap"),
                new ServerSetup(0, "127.0.0.1", "smtp")});
        server.start();
        return server;
    }

    /**
     * An IMAP/SMTP account of u (password pw) on the server, its folders and inbox synced, by a
     * controller of its own (a controller keeps the kind of each account id it has seen).
     */
    public static Account syncedImap(Context c, GreenMail server, Recorder rec) throws Exception {
        Account account = account(c, "imap", server.getImap().getPort(), "smtp",
                server.getSmtp().getPort(), "u", "pw");
        Controller.injectMockControllerForTest(null);
        Controller ctl = Controller.getInstance(c);
        ctl.setProviderContext(c);
        MessagingController.getInstance(c, ctl).addListener(rec);
        ctl.updateMailboxList(account.mId);
        rec.await("listFoldersFinished");
        ctl.updateMailbox(account.mId, Mailbox.findMailboxOfType(c, account.mId,
                Mailbox.TYPE_INBOX), true);
        rec.await("syncFinished");
        return account;
    }

    /**
     * Sends from compose as the app does: the send command, committed, starts MailService, which
     * sends the outbox. The command engine is made afresh for this test's application.
     */
    public static void send(MessageCompose compose) {
        shadowOf(compose.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, true));
        MotorolaController.injectMockControllerForTest(null);
        compose.onSend();
        MotorolaController.getInstance(compose).flushCommands(false);
        Intent service;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service == null || !MailService.ACTION_SEND_PENDING_MAIL.equals(
                service.getAction()));
        Robolectric.buildService(MailService.class, service).create().startCommand(0, 1);
    }

    /** Records each callback as "name accountOrMessageId detail". */
    public static class Recorder extends MessagingListener {
        final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();

        /** Waits for the next event that starts with prefix; earlier ones are dropped. */
        public String await(String prefix) throws InterruptedException {
            String e;
            do {
                e = mEvents.poll(20, TimeUnit.SECONDS);
                if (e == null) throw new AssertionError("no " + prefix);
            } while (!e.startsWith(prefix));
            return e;
        }

        @Override public void listFoldersFinished(long accountId) { mEvents.add("listFoldersFinished"); }
        @Override public void listFoldersFailed(long accountId, Exception e) { mEvents.add("listFoldersFailed " + e); }
        @Override public void synchronizeMailboxFinished(long accountId, long mailboxId, int total,
                int numNew, ArrayList<Long> added) { mEvents.add("syncFinished " + mailboxId + " " + numNew); }
        @Override public void synchronizeMailboxFailed(long accountId, long mailboxId, Exception e) { mEvents.add("syncFailed " + e); }
        @Override public void checkMailFinished(Context c, long accountId, long inboxId, long tag) { mEvents.add("checkMailFinished " + accountId); }
        @Override public void checkMailFailed(long accountId, Exception e, long tag) { mEvents.add("checkMailFailed " + e); }
        @Override public void loadMessageForViewFinished(long messageId) { mEvents.add("loadMessageFinished " + messageId); }
        @Override public void loadMessageForViewFailed(long messageId, String message) { mEvents.add("loadMessageFailed " + message); }
        @Override public void loadAttachmentFinished(long accountId, long messageId, long attachmentId) { mEvents.add("loadAttachmentFinished " + attachmentId); }
        @Override public void loadAttachmentFailed(long accountId, long messageId, long attachmentId, MessagingException me, boolean background) { mEvents.add("loadAttachmentFailed " + me); }
        @Override public void sendPendingMessagesFailed(long accountId, long messageId, Exception reason) { mEvents.add("sendFailed " + messageId + " " + reason.getMessage()); }
        @Override public void sendPendingMessagesCompleted(long accountId) { mEvents.add("sendCompleted " + accountId); }
    }
}
