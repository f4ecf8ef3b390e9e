/*
 * Drives the cloud client through the broadcasts that start token refresh, SIM change and
 * deactivation. A shared setup first registers the device and adds one webmail account. Each test
 * then sends a broadcast or commits settings and runs the intent services that follow with
 * runServices. It checks the gateway's device record, the stored HostAuth password, the client
 * state or the count of cloud accounts.
 */
package com.motorola.hux.sncclient.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.emailcommon.provider.HostAuth;
import com.motorola.hux.gateway.SmsDelivery;
import com.motorola.hux.sncclient.SncTestEnv;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;
import com.motorola.hux.sncclient.utils.SncAccountPrefs.SncStates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Token expiry, SIM change and deactivation, each from the broadcast that starts it. */
@RunWith(RobolectricTestRunner.class)
public class SncReceiverTest {
    /**
     * Phone number the gateway registers; every test looks the device up by it.
     */
    static final String MDN = "2015550180";
    Application mApp;
    SncTestEnv mEnv;

    /**
     * Every test starts registered with one cloud account, so the wipe tests can show the count
     * fall from 1 to 0.
     */
    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mEnv = new SncTestEnv(mApp, MDN);
        mEnv.gateway.addMailbox("ann@yahoo.com", "secret");
        mEnv.register();
        mEnv.addAccount("2", "ann@yahoo.com", "secret");
    }

    /**
     * Number of AccountManager accounts of the cloud type: 1 after setup.
     */
    int cloudAccounts() {
        return AccountManager.get(mApp).getAccountsByType("com.verizon.hux.email").length;
    }

    @Test
    public void tokenExpiryRefreshesTokenAndStoredPassword() throws Exception {
        // The token from before expiry, kept to show that a new one was issued.
        String old = mEnv.gateway.device(MDN).token;
        mEnv.gateway.expireToken(MDN);
        // The broadcast that starts the refresh; runServices runs the services it starts.
        mApp.sendBroadcast(new Intent("com.motorola.hux.sncclient.TOKEN_EXPIRIED"));
        mEnv.runServices();
        String fresh = mEnv.gateway.device(MDN).token;
        assertNotEquals(old, fresh);
        // The app's mail account logs in with the token as its password, so the stored password
        // must equal the new token.
        assertEquals(fresh, storedPassword());
    }

    /**
     * Reads the password of the first hux_imap HostAuth row; the tests expect such a row to exist
     * after setup.
     */
    String storedPassword() {
        Cursor recv = mApp.getContentResolver().query(HostAuth.CONTENT_URI,
                new String[] {"password"}, "protocol=?", new String[] {"hux_imap"}, null);
        recv.moveToFirst();
        String password = recv.getString(0);
        recv.close();
        return password;
    }

    @Test
    public void tokenExpiredOfflineIsRefreshedByTheNextRequest() throws Exception {
        // The token expires while there is no active network, so the refresh started by the
        // broadcast cannot reach the gateway.
        mEnv.gateway.expireToken(MDN);
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        mApp.sendBroadcast(new Intent("com.motorola.hux.sncclient.TOKEN_EXPIRIED"));
        mEnv.runServices();
        // With the network back, a SIM-loaded broadcast is the next request, and it must bring the
        // stored password up to the gateway's current token.
        shadowOf(cm).setActiveNetworkInfo(online);
        mApp.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("ss", "LOADED"));
        mEnv.runServices();
        assertEquals(mEnv.gateway.device(MDN).token, storedPassword());
    }

    @Test
    public void newSimNumberWipesState() throws Exception {
        Intent loaded = new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED");
        mApp.sendBroadcast(loaded); // the number is remembered
        mEnv.runServices();
        // Changes the number the client reads for the phone, so the same loaded broadcast now
        // reports a different SIM.
        mApp.getSharedPreferences("TestConfig", Context.MODE_PRIVATE).edit()
                .putString("VERIZON_TEST_MDN", "2015550199").commit();
        mApp.sendBroadcast(loaded);
        mEnv.runServices();
        // Wiped: the state is back to NOT_VERIFIED and no cloud account remains.
        assertEquals(SncStates.NOT_VERIFIED, SncAccountPrefs.getState(mApp));
        assertEquals(0, cloudAccounts());
    }

    @Test
    public void deactivationSmsWipesState() throws Exception {
        // Sent from the same short code as the registration PIN, but with the deactivation text;
        // it must wipe state as a new SIM does.
        mApp.sendOrderedBroadcast(SmsDelivery.smsReceived("6250", "VZWRSC"), null);
        mEnv.runServices();
        assertEquals(SncStates.NOT_VERIFIED, SncAccountPrefs.getState(mApp));
        assertEquals(0, cloudAccounts());
    }

    @Test
    public void easAccountSetUpIsBackedUpToTheProfile() throws Exception {
        // An eas account saved through the settings commit; after runServices, the gateway's
        // profile XML must hold its address.
        com.motorola.emailcommon.provider.Account eas =
                new com.motorola.emailcommon.provider.Account();
        eas.setEmailAddress("bob@corp.example");
        eas.getOrCreateHostAuthRecv(mApp).setConnection("eas", "mail.corp.example", 443,
                HostAuth.FLAG_SSL);
        eas.getOrCreateHostAuthRecv(mApp).setLogin("bob", "pw");
        com.android.email.activity.setup.AccountSettingsUtils.commitSettings(mApp, eas);
        mEnv.runServices();
        assertTrue(mEnv.gateway.profileXml(MDN).contains("bob@corp.example"));
    }

    @Test
    public void firstCloudAccountTurnsTheMailServicesOn() throws Exception {
        android.content.ComponentName mail = new android.content.ComponentName(mApp,
                com.android.email.service.MailService.class);
        // Polls up to 100 × 50 ms for MailService to become enabled, as the setup's account add is
        // expected to enable it.
        for (int i = 0; i < 100 && mApp.getPackageManager().getComponentEnabledSetting(mail)
                != android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED; i++) {
            Thread.sleep(50);
        }
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                mApp.getPackageManager().getComponentEnabledSetting(mail));
    }
}
