package com.android.email;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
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

/** A push account: the mail service starts IDLE on the inbox; new mail starts a mail check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, manifest = Config.NONE)
public class ImapPushTest {
    @Test
    public void newMailDuringIdleStartsSync() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        MailTestSupport.setUpProviders();
        ContentResolver.setMasterSyncAutomatically(true);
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
            Robolectric.buildService(MailService.class,
                    new Intent(MailService.ACTION_RESCHEDULE)).create().startCommand(0, 1);
            Thread.sleep(1500);
            user.deliver(GreenMailUtil.newMimeMessage("Subject: pushed\r\n\r\nnew\r\n"));
            rec.await("checkMailFinished " + account.mId);
            assertEquals(1, EmailContent.count(c, EmailContent.Message.CONTENT_URI,
                    "subject='pushed'", null));
        } finally {
            Store.getInstance(account, c).stopPushMode(account.mId, "INBOX");
            server.stop();
        }
    }
}
