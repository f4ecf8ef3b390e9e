/*
 * Runs the AutoEmailAccountManager service end to end. Each test builds the service with an
 * intent, starts it, and waits for the broadcast it sends, then checks the email provider and the
 * system AccountManager. request() sends a creation intent and returns whatever result arrives.
 * create() also asserts success and loads the stored account. waitForBroadcast() matches any
 * recorded broadcast, so earlier ones must be cleared first, as request() does.
 */
package com.motorola.email.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.motorola.hux.sncclient.SncTestEnv;
import com.rentebex.eas.engine.ExchangeService;
import com.rentebex.eas.engine.ExchangeServiceTest;
import com.rentebex.eas.stub.EasStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoEmailAccountManagerTest {

    /**
     * Polls the recorded broadcasts up to 100 times with 50 ms sleeps, about five seconds in all,
     * and fails with AssertionError if none matches.
     */
    private static Intent waitForBroadcast(String action) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100; i++) {
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent intent : sent) {
                // The first recorded match wins, even an old one, which is why callers clear the
                // list before starting the service.
                if (action.equals(intent.getAction())) return intent;
            }
            Thread.sleep(50);
            // Lets work posted to the main looper run between checks, since nothing else drives
            // that looper while the test thread sleeps.
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no broadcast " + action);
    }

    /** Asks the service to create the account; returns the result broadcast. */
    private static Intent request(String type, int inPort, String password) throws Exception {
        // The incoming and outgoing sides share the login, password and address; only the ports
        // differ, with the outgoing one fixed at 587.
        Intent create = new Intent("com.motorola.email.AUTO_CREATE_ACCOUNT")
                .putExtra("email", "auto@example.com").putExtra("user_name", "Auto")
                .putExtra("server_type", type).putExtra("pass_encrypted", 0);
        for (String side : new String[] {"in", "out"}) {
            create.putExtra(side + "_login", "auto@example.com")
                    .putExtra(side + "_password", password)
                    .putExtra(side + "_server_address", "127.0.0.1")
                    .putExtra(side + "_server_port", side.equals("in") ? inPort : 587)
                    .putExtra(side + "_security", 0);
        }
        // Clearing first keeps a FINISHED broadcast from an earlier request from being taken as
        // this one's result.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        Robolectric.buildService(AutoEmailAccountManager.class, create).create()
                .startCommand(0, 1);
        return waitForBroadcast("com.motorola.email.AutoEmailAccountManager.FINISHED");
    }

    /** Asks the service to create the account; returns it from the success broadcast. */
    private static Account create(String type, int inPort) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent result = request(type, inPort, "secret");
        // Success must be reported explicitly; a broadcast without a result extra reads as -1 and
        // fails here.
        assertEquals(AutoEmailAccountManager.MSG_ACCOUNT_CREATED_SUCCESS,
                result.getIntExtra("result", -1));
        assertEquals("auto@example.com", result.getStringExtra("email"));
        // The stored account is loaded by the id the success broadcast carries.
        return Account.restoreAccountWithId(app, result.getLongExtra("acc_id", -1));
    }

    /** Deleted, the account takes its system account with it. */
    @Test
    public void createsAndDeletesAnAccountSilently() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The account type is registered with the AccountManager shadow before any account of it
        // is created.
        shadowOf(AccountManager.get(app)).addAuthenticator("com.android.email");
        Account account = create("imap", 143);
        assertEquals("auto@example.com", account.mEmailAddress);
        // Neither flag may be set: the account must be complete and not held for security.
        assertEquals(0, account.mFlags & (Account.FLAGS_INCOMPLETE | Account.FLAGS_SECURITY_HOLD));
        HostAuth recv = HostAuth.restoreHostAuthWithId(app, account.mHostAuthKeyRecv);
        assertEquals("imap", recv.mProtocol);
        assertEquals("secret", recv.mPassword);
        // its system account, as the app's authenticator adds it
        android.accounts.Account system =
                new android.accounts.Account("auto@example.com", "com.android.email");
        shadowOf(AccountManager.get(app)).addAccount(system);
        // (the controller of an earlier test deletes through its own context otherwise)
        com.android.email.Controller.getInstance(app).setProviderContext(app);

        // Deletion takes an array of addresses, which the DELETE_FINISHED broadcast echoes back.
        Intent delete = new Intent("com.motorola.email.DELETE_ACCOUNT")
                .putExtra("email_array", new String[] {"auto@example.com"});
        Robolectric.buildService(AutoEmailAccountManager.class, delete).create()
                .startCommand(0, 2);
        Intent result =
                waitForBroadcast("com.motorola.email.AutoEmailAccountManager.DELETE_FINISHED");
        assertArrayEquals(new String[] {"auto@example.com"},
                result.getStringArrayExtra("email_array"));
        AccountManager am = AccountManager.get(app);
        // Both stores are polled, up to 100 times at 50 ms, so a removal that finishes after the
        // broadcast still passes the assertions below.
        for (int i = 0; i < 100 && (EmailContent.count(app, Account.CONTENT_URI, null, null) > 0
                || am.getAccountsByType(system.type).length > 0); i++) {
            Thread.sleep(50);
        }
        assertEquals(0, EmailContent.count(app, Account.CONTENT_URI, null, null));
        assertEquals(0, am.getAccountsByType(system.type).length);
    }

    /** Another app gets no notice of the new account, which carries its password. */
    @Test
    public void anotherAppGetsNoAccountNotice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAuthenticator("com.android.email");
        List<Intent> heard = new ArrayList<Intent>();
        // The receiver is registered in another app's context, so it hears only broadcasts that
        // reach other apps.
        SncTestEnv.otherApp(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.motorola.blur.setup.ACCOUNT_ADD"));
        create("imap", 143);
        // Idling the main looper delivers any broadcast still queued before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
    }

    /** A wrong password is refused; the retry with the right one is checked with it. */
    @Test
    public void exchangeAccountRetriedWithTheRightPasswordGetsThePolicy() throws Exception {
        // The stub server knows only the password "secret", so the first request below, with
        // "wrong", must be refused.
        EasStubServer server = new EasStubServer();
        server.addAccount("auto@example.com", "auto@example.com", "secret", "Auto");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAuthenticator("com.android.exchange");
        ServiceController<ExchangeService> engine = ExchangeServiceTest.bindEngine(app);
        try {
            // A refused login is reported as MSG_ACCOUNT_WRONG_USER_PWD rather than success, and
            // no account is returned.
            assertEquals(AutoEmailAccountManager.MSG_ACCOUNT_WRONG_USER_PWD,
                    request("eas", server.port(), "wrong").getIntExtra("result", -1));
            Account account = create("eas", server.port());
            assertEquals("eas", Account.getProtocol(app, account.mId));
            // A positive policy key shows that a policy was stored and linked to the account
            // created by the retry.
            assertTrue(account.mPolicyKey > 0);
        } finally {
            // The engine and the server are shut down even when an assertion fails, so later tests
            // do not inherit them.
            ExchangeServiceTest.shutDown(engine, server);
        }
    }

    /** Restarted by the system after its process ended (no intent), it stops. */
    @Test
    public void restartWithoutIntentStops() {
        AutoEmailAccountManager service =
                Robolectric.buildService(AutoEmailAccountManager.class).create().get();
        // Called directly so the null intent reaches onStartCommand; the service must respond by
        // stopping itself.
        service.onStartCommand(null, android.app.Service.START_FLAG_RETRY, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
