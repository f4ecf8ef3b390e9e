/*
 * Drives the account setup screens under Robolectric against servers on the loopback address and
 * checks what ends up in the email provider. The fill helpers build a fresh AccountSetupBasics
 * activity, pick a radio button, type the address, password, server and port, and press next. Each
 * test then polls with idle until the outcome is visible, either an error on a field or the
 * activity finishing. The IMAP test runs an in-process GreenMail server. The Exchange tests use a
 * stub server and bind the engine service through ExchangeServiceTest.bindEngine, and each test
 * destroys both in finally.
 */
package com.android.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.android.common.R;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.rentebex.eas.engine.ExchangeService;
import com.rentebex.eas.engine.ExchangeServiceTest;
import com.rentebex.eas.stub.EasStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AccountSetupBasicsTest {

    /**
     * Uses R.id.imap as the choice in the account_security_type group.
     */
    private static Activity fill(String email, String password, String port) {
        return fill(email, password, port, R.id.imap);
    }

    private static Activity fill(String email, String password, String port, int type) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are filled.
        Activity a = Robolectric.buildActivity(AccountSetupBasics.class).setup().get();
        ((RadioGroup) a.findViewById(R.id.account_security_type)).check(type);
        ((EditText) a.findViewById(R.id.account_email)).setText(email);
        ((EditText) a.findViewById(R.id.account_password)).setText(password);
        ((EditText) a.findViewById(R.id.account_server)).setText("127.0.0.1");
        ((EditText) a.findViewById(R.id.account_port)).setText(port);
        // Pressing next only starts the check; callers must idle the main looper to see its
        // result.
        a.findViewById(R.id.next).performClick();
        return a;
    }

    /**
     * Counts every row under Account.CONTENT_URI, because selection and arguments are null.
     */
    private static int accounts() {
        return EmailContent.count(RuntimeEnvironment.getApplication(), Account.CONTENT_URI,
                null, null);
    }

    @Test
    public void imapAccountIsCheckedWithTheServerAndStored() throws Exception {
        // Port 0 with dynamicPort lets GreenMail choose a free port, which is read back from
        // getImap() below.
        GreenMail server = new GreenMail(
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort());
        server.start();
        try {
            // The login is the full address, so the address typed into the form also serves as the
            // IMAP user name.
            server.setUser("user@example.com", "user@example.com", "secret");
            String port = Integer.toString(server.getImap().getPort());
            // The wrong password comes first: the activity must show an error on the server field
            // and store no account.
            Activity a = fill("user@example.com", "wrong", port);
            EditText serverView = a.findViewById(R.id.account_server);
            // Polls at most 100 times, about 5 seconds of sleeping, and stops as soon as the error
            // is set.
            for (int i = 0; i < 100 && serverView.getError() == null; i++) idle();
            assertNotNull(serverView.getError());
            assertEquals(0, accounts());

            // A fresh activity with the right password; success shows up as the activity
            // finishing.
            a = fill("user@example.com", "secret", port);
            for (int i = 0; i < 100 && !a.isFinishing(); i++) idle();
            Context context = RuntimeEnvironment.getApplication();
            // No account existed before this step, so the new account is the one returned as the
            // default.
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
    public void easAccountIsValidatedByTheEngineWithItsPolicy() throws Exception {
        EasStubServer server = new EasStubServer();
        server.addAccount("ann@example.com", "ann@example.com", "pw", "Ann");
        Context context = RuntimeEnvironment.getApplication();
        // The engine service is bound before the form is sent, so the Exchange check can go
        // through it.
        ServiceController<ExchangeService> engine = ExchangeServiceTest.bindEngine(context);
        try {
            Activity a = fill("ann@example.com", "pw", Integer.toString(server.port()),
                    R.id.exchange);
            // Allows up to 200 rounds, about 10 seconds, for the policy exchange with the stub.
            for (int i = 0; i < 200 && !a.isFinishing(); i++) idle();
            Account account = Account.restoreAccountWithId(context,
                    Account.getDefaultAccountId(context));
            assertEquals("eas", Account.getProtocol(context, account.mId));
            // A positive key means a policy row was stored for the account.
            assertTrue(account.mPolicyKey > 0);
            // mFlags packs several bits, so the hold flag is tested with a mask.
            assertTrue((account.mFlags & Account.FLAGS_SECURITY_HOLD) != 0);
        } finally {
            engine.destroy();
            server.stop();
        }
    }

    @Test
    public void restoredExchangeAccountGetsItsServerByAutodiscover() throws Exception {
        EasStubServer server = new EasStubServer();
        // The address domain is the host returned here, so autodiscover for it reaches the stub.
        String host = ExchangeServiceTest.listenForAutodiscover(server);
        // The login "dan" differs from the address, so the server is found from the address and
        // the login is sent separately.
        server.addAccount("dan@" + host, "dan", "pw", "Dan");
        Context context = RuntimeEnvironment.getApplication();
        ServiceController<ExchangeService> engine = ExchangeServiceTest.bindEngine(context);
        try {
            SetupData.init(5);
            com.motorola.emailcommon.provider.Account account = SetupData.getAccount();
            account.setEmailAddress("dan@" + host);
            // With no host and PORT_UNKNOWN, the server field can only be filled in by
            // autodiscover.
            account.getOrCreateHostAuthRecv(context).setConnection("eas", null,
                    HostAuth.PORT_UNKNOWN, HostAuth.FLAG_SSL | HostAuth.FLAG_AUTHENTICATE);
            account.getOrCreateHostAuthRecv(context).setLogin("dan", "pw");
            // Both settings are made before the activity is built, so it starts with them in
            // place.
            SetupData.setAllowAutodiscover(true);
            SetupData.setCheckSettingsMode(SetupData.CHECK_AUTODISCOVER);
            Activity a = Robolectric.buildActivity(AccountSetupExchange.class).setup().get();
            EditText serverView = a.findViewById(R.id.account_server);
            // Waits up to 200 rounds for the server field to stop being empty.
            for (int i = 0; i < 200 && serverView.length() == 0; i++) idle();
            // The discovered server is written as host and port joined by a colon.
            assertEquals("127.0.0.1:" + server.port(), serverView.getText().toString());
        } finally {
            engine.destroy();
            server.stop();
        }
    }

    @Test
    public void emptyOrInvalidAddressIsRefused() {
        // Covers an empty address and one with no domain after the '@'.
        for (String email : new String[] {"", "user@"}) {
            // The port does not matter here, since the error is expected on the email field.
            Activity a = fill(email, "secret", "1");
            assertNotNull(((EditText) a.findViewById(R.id.account_email)).getError());
            assertEquals(false, a.isFinishing());
        }
        // Neither refused attempt may store an account.
        assertEquals(0, accounts());
    }

    /**
     * Each call sleeps 50 ms so that work running elsewhere can finish, then runs every task
     * queued on the main looper.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
