package com.android.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.android.common.R;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountSetupBasicsTest {

    private static Activity fill(String email, String password, String port) {
        Activity a = Robolectric.buildActivity(AccountSetupBasics.class).setup().get();
        ((EditText) a.findViewById(R.id.account_email)).setText(email);
        ((EditText) a.findViewById(R.id.account_password)).setText(password);
        ((EditText) a.findViewById(R.id.account_server)).setText("127.0.0.1");
        ((EditText) a.findViewById(R.id.account_port)).setText(port);
        a.findViewById(R.id.next).performClick();
        return a;
    }

    private static int accounts() {
        return EmailContent.count(RuntimeEnvironment.getApplication(), Account.CONTENT_URI,
                null, null);
    }

    @Test
    public void imapAccountIsCheckedWithTheServerAndStored() throws Exception {
        GreenMail server = new GreenMail(
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort());
        server.start();
        try {
            server.setUser("user@example.com", "user@example.com", "secret");
            String port = Integer.toString(server.getImap().getPort());
            Activity a = fill("user@example.com", "wrong", port);
            EditText serverView = a.findViewById(R.id.account_server);
            for (int i = 0; i < 100 && serverView.getError() == null; i++) idle();
            assertNotNull(serverView.getError());
            assertEquals(0, accounts());

            a = fill("user@example.com", "secret", port);
            for (int i = 0; i < 100 && !a.isFinishing(); i++) idle();
            Context context = RuntimeEnvironment.getApplication();
            Account account = Account.restoreAccountWithId(context,
                    Account.getDefaultAccountId(context));
            HostAuth recv = HostAuth.restoreHostAuthWithId(context, account.mHostAuthKeyRecv);
            assertEquals("imap", recv.mProtocol);
            assertEquals(server.getImap().getPort(), recv.mPort);
            assertEquals("com.android.email.activity.Welcome",
                    shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void emptyOrInvalidAddressIsRefused() {
        for (String email : new String[] {"", "user@"}) {
            Activity a = fill(email, "secret", "1");
            assertNotNull(((EditText) a.findViewById(R.id.account_email)).getError());
            assertEquals(false, a.isFinishing());
        }
        assertEquals(0, accounts());
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
