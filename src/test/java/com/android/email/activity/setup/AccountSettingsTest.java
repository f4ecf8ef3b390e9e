/*
 * Robolectric tests of the account settings screen. They cover the engine's settings redirect,
 * preference changes being stored, out-of-office set through the engine against an EasStubServer,
 * picking an S/MIME certificate, and removing a cloud account. engine() and stop() must be paired
 * in try/finally. engine() saves the Controller singleton into mController, clears it, fakes free
 * disk space and an active device admin, then binds the engine; stop() shuts down and restores the
 * singleton. open() puts the account on the stub server and opens one preference subscreen. idle()
 * is the single wait step that every polling loop repeats.
 */
package com.android.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;

import com.android.common.R;
import com.android.email.Controller;
import com.android.email.SecurityPolicy;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.CertificateRequestor;
import com.motorola.emailcommon.service.OutOfOfficeSettings;
import com.motorola.hux.sncclient.SncTestEnv;
import com.motorola.hux.sncclient.ui.SncDeleteAccountActivity;
import com.motorola.hux.sncclient.ui.SncEditAccountActivity;
import com.rentebex.eas.engine.ExchangeService;
import com.rentebex.eas.engine.ExchangeServiceTest;
import com.rentebex.eas.engine.smime.SmimeMailTest;
import com.rentebex.eas.stub.EasStubServer;

import com.motorola.emailcommon.provider.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    @Test
    public void engineSettingsRedirectorOpensTheSettings() {
        // The redirector's next intent is resolved through the package manager, so the test checks
        // which activity it reaches rather than the intent's fields.
        Activity a = Robolectric.setupActivity(com.rentebex.eas.engine.SettingsRedirector.class);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AccountSettings.class.getName(),
                a.getPackageManager().resolveActivity(next, 0).activityInfo.name);
    }

    @Test
    public void eachChangedSettingIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.setEmailAddress("user@example.com");
        account.getOrCreateHostAuthRecv(context).setConnection("imap", "127.0.0.1", 143,
                HostAuth.FLAG_NONE);
        account.save(context);
        Activity a = Robolectric.buildActivity(AccountSettings.class,
                AccountSettings.createAccountSettingsIntent(context, account.mId)).setup().get();
        // The settings fragment sits in android.R.id.content, so it is looked up by that container
        // id.
        PreferenceFragment f =
                (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
        String[][] changes = {{"account_description", "Work"}, {"account_name", "Ann"},
                {"account_signature", "Regards"}, {"account_check_frequency", "30"}};
        // Each change listener is called directly with the new value, as a user edit delivers it.
        // The preference's own value is not set this way, so only what the listeners save can show
        // up below.
        for (String[] change : changes) {
            Preference p = f.findPreference(change[0]);
            p.getOnPreferenceChangeListener().onPreferenceChange(p, change[1]);
        }
        // The account is reloaded from the provider so the asserts see stored values, not the
        // object in memory.
        account = Account.restoreAccountWithId(context, account.mId);
        assertEquals("Work", account.getDisplayName());
        assertEquals("Ann", account.mSenderName);
        assertEquals("Regards", account.mSignature);
        // The frequency given as the string "30" is stored as the int 30.
        assertEquals(30, account.mSyncInterval);
        // IMAP accounts have no out-of-office or S/MIME settings
        assertEquals(null, f.findPreference("account_out_of_office"));
    }

    /**
     * The engine, bound for the app, on a device that meets the server's policy (the controller,
     * that the mail tests' MessagingController keeps, is put back after).
     */
    private ServiceController<ExchangeService> engine(Context context) {
        // The current singleton, possibly null, is kept for stop(), then cleared so the engine
        // creates its own Controller.
        mController = ReflectionHelpers.getStaticField(Controller.class, "sInstance");
        // Total, free and available blocks are each 100000 on the data directory, so any
        // free-space check sees room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        ReflectionHelpers.setStaticField(Controller.class, "sInstance", null);
        ShadowDevicePolicyManager dpm =
                shadowOf(context.getSystemService(DevicePolicyManager.class));
        // With the admin active and the password sufficient, the device meets the server's policy.
        dpm.setActiveAdmin(new ComponentName(context, SecurityPolicy.PolicyAdmin.class));
        dpm.setActivePasswordSufficient(true);
        return ExchangeServiceTest.bindEngine(context);
    }

    /**
     * Written by engine() and read by stop(); it only holds a meaningful value between those two
     * calls in one test.
     */
    private Object mController;

    private void stop(ServiceController<ExchangeService> engine, EasStubServer server)
            throws Exception {
        // The engine is shut down before the saved Controller is put back.
        ExchangeServiceTest.shutDown(engine, server);
        ReflectionHelpers.setStaticField(Controller.class, "sInstance", mController);
    }

    /** Ann's EAS account on the server, and its settings opened on the screen of the key. */
    private static ActivityController<AccountSettings> open(Context context, EasStubServer server,
            Account account, String key) {
        // The server account and the local account share the address and the ann/pw login, so the
        // engine can sign in.
        server.addAccount("ann@example.com", "ann", "pw", "Ann");
        account.setEmailAddress("ann@example.com");
        account.mProtocolVersion = "12.1";
        account.getOrCreateHostAuthRecv(context)
                .setConnection("eas", "127.0.0.1", server.port(), HostAuth.FLAG_NONE);
        account.getOrCreateHostAuthRecv(context).setLogin("ann", "pw");
        account.save(context);
        ActivityController<AccountSettings> c = Robolectric.buildActivity(AccountSettings.class,
                AccountSettings.createAccountSettingsIntent(context, account.mId)).setup();
        PreferenceFragment f = (PreferenceFragment)
                c.get().getFragmentManager().findFragmentById(android.R.id.content);
        // Clicking the key's preference opens its subscreen. executePendingTransactions applies
        // that fragment swap now, so callers find the new fragment in android.R.id.content.
        f.onPreferenceTreeClick(f.getPreferenceScreen(), f.findPreference(key));
        c.get().getFragmentManager().executePendingTransactions();
        return c;
    }

    @Test
    public void outOfOfficeIsSetOnTheServerThroughTheEngine() throws Exception {
        EasStubServer server = new EasStubServer();
        Context context = RuntimeEnvironment.getApplication();
        ServiceController<ExchangeService> engine = engine(context);
        try {
            Account account = new Account();
            // The account starts unsaved; open() fills and saves it, so account.mId is valid
            // afterwards.
            Activity a = open(context, server, account, "account_out_of_office").get();
            ViewGroup enable = a.findViewById(R.id.out_of_office_enable_container);
            Object oof = a.getFragmentManager().findFragmentById(android.R.id.content);
            // Up to 200 idle rounds, about 10 s, until the fragment's mOoo field is non-null,
            // meaning the current settings have loaded. Only then are the controls clicked.
            for (int i = 0; i < 200 && ReflectionHelpers.getField(oof, "mOoo") == null; i++) {
                idle();
            }
            // The first child of the enable container is toggled, then the forward button sends
            // the change.
            enable.getChildAt(0).performClick();
            a.findViewById(R.id.forward_button).performClick();
            // read back from the server off the main thread, which delivers the engine binding
            OutOfOfficeSettings ooo = new OutOfOfficeSettings(account.mId);
            long id = account.mId;
            // The read is retried up to 100 times and stops as soon as the settings report
            // enabled.
            Thread read = new Thread(() -> {
                for (int i = 0; i < 100 && !ooo.isEnabled(); i++) {
                    Controller.getInstance(context).getOutOfOfficeSettings(id, ooo, 0);
                }
            });
            read.start();
            while (read.isAlive()) idle();
            assertTrue(ooo.isEnabled());
        } finally {
            stop(engine, server);
        }
    }

    @Test
    @Config(shadows = SmimeMailTest.ShadowKeyChain.class)
    public void pickedCertificateIsValidatedByTheServer() throws Exception {
        EasStubServer server = new EasStubServer();
        Context context = RuntimeEnvironment.getApplication();
        ServiceController<ExchangeService> engine = engine(context);
        try {
            // Identities for both aliases exist before the screen opens, so each pick below has a
            // certificate to check.
            SmimeMailTest.identity("old@example.com", -1);
            SmimeMailTest.identity("ann@example.com", 1);
            Account account = new Account();
            ActivityController<AccountSettings> c =
                    open(context, server, account, "account_smime");
            Activity a = c.get();
            PreferenceFragment f = (PreferenceFragment)
                    a.getFragmentManager().findFragmentById(android.R.id.content);
            Preference cert = f.findPreference("motorola_smime_certificate");
            // Order matters: "old" is refused and "ann" accepted, so the alias stored at the end
            // is "ann".
            for (String alias : new String[] {"old", "ann"}) {
                cert.getOnPreferenceClickListener().onPreferenceClick(cert);
                // The chooser request is resolved through the package manager and built with a
                // copy of the intent, as the system would start it.
                Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
                // the user picks the alias in the key chain's chooser
                ResolveInfo picker = context.getPackageManager().resolveActivity(pick, 0);
                CertificateRequestor r = (CertificateRequestor) Robolectric.buildActivity(
                        Class.forName(picker.activityInfo.name).asSubclass(Activity.class),
                        new Intent(pick)).setup().get();
                // After the alias is picked, the chooser's result code and intent are fed back to
                // the settings screen as its activity result.
                r.alias(alias);
                shadowOf(a).receiveResult(pick, shadowOf(r).getResultCode(),
                        shadowOf(r).getResultIntent());
                DialogFragment refused = null;
                // Each round ends when the refusal dialog appears, when the summary shows the
                // alias as accepted, or after 200 idles.
                for (int i = 0; i < 200 && refused == null && !alias.equals(cert.getSummary());
                        i++) {
                    idle();
                    refused = (DialogFragment) a.getFragmentManager()
                            .findFragmentByTag("InvalidCertDialog");
                }
                // the expired certificate is refused, the valid one taken
                assertEquals(alias.equals("old"), refused != null);
                // The dialog is dismissed so the "ann" round's lookup by tag does not find it
                // again and fail.
                if (refused != null) refused.dismiss();
            }
            // The stored alias is read from the provider only after the screen has been paused.
            c.pause();
            assertEquals("ann", Account.restoreAccountWithId(context, account.mId).mCertAlias);
        } finally {
            stop(engine, server);
        }
    }

    /**
     * The 50 ms real sleep gives background threads time to run, and the drain then runs whatever
     * they posted to the main looper. A loop of 200 rounds waits about 10 s.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A cloud account: incoming settings open the cloud client's edit screen; remove, confirmed,
     * deletes it at the gateway through the cloud client, then the accounts it returns here.
     */
    @Test
    public void cloudAccountIsRemovedThroughTheCloudClient() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The build brand is set before the test environment is created.
        ShadowBuild.setBrand("verizon");
        SncTestEnv env = new SncTestEnv(app, "2015550161");
        env.gateway.addMailbox("ann@yahoo.com", "secret");
        env.register();
        long id = env.addAccount("2", "ann@yahoo.com", "secret");
        Activity a = Robolectric.buildActivity(AccountSettings.class,
                AccountSettings.createAccountSettingsIntent(app, id)).setup().get();
        PreferenceFragment f =
                (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
        // For this account, the incoming-server preference starts the cloud client's edit activity
        // for a result instead of an in-app screen.
        f.onPreferenceTreeClick(f.getPreferenceScreen(), f.findPreference("account_incoming"));
        assertEquals(SncEditAccountActivity.class.getName(), app.getPackageManager()
                .resolveActivity(shadowOf(a).getNextStartedActivityForResult().intent, 0)
                .activityInfo.name);

        f.onPreferenceTreeClick(f.getPreferenceScreen(), f.findPreference("account_delete"));
        // The latest alert dialog is the delete confirmation, and its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        idle();
        // The delete request is read only after one idle round, once the confirmation's work has
        // run.
        Intent delete = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SncDeleteAccountActivity.class.getName(),
                app.getPackageManager().resolveActivity(delete, 0).activityInfo.name);
        // The client activity is built from a copy of the request. runServices lets its background
        // work finish before its result code and intent are read.
        Activity client =
                Robolectric.buildActivity(SncDeleteAccountActivity.class, new Intent(delete))
                        .setup().get();
        env.runServices();
        shadowOf(a).receiveResult(delete, shadowOf(client).getResultCode(),
                shadowOf(client).getResultIntent());
        // Up to 100 idle rounds until no account rows remain.
        for (int i = 0; i < 100 && EmailContent.count(app, Account.CONTENT_URI, null, null) > 0;
                i++) {
            idle();
        }
        assertEquals(0, EmailContent.count(app, Account.CONTENT_URI, null, null));
        // The account's mailboxes must be gone too, and the settings screen must be finishing.
        assertEquals(0, EmailContent.count(app, Mailbox.CONTENT_URI, null, null));
        assertTrue(a.isFinishing());
    }
}
