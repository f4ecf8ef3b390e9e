/*
 * Saves an IMAP account marked wifi-only, then for mobile and then for wifi makes the shadow
 * ConnectivityManager report that network as connected. For each one it asks the updater to react
 * and runs the service's handler on the intent that was started. Auto sync must end up off on
 * mobile and on on wifi, read back from the provider each time.
 */
package com.motorola.email.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.emailcommon.provider.HostAuth;
import com.motorola.emailcommon.provider.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AutoSyncUpdaterServiceTest {

    @Test
    public void wifiOnlyAccountSyncsOnlyOnWifi() {
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.setEmailAddress("user@example.com");
        account.getOrCreateHostAuthRecv(app).setConnection("imap", "127.0.0.1", 143,
                HostAuth.FLAG_NONE);
        account.setMotorolaSyncWifi(true);
        account.save(app);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Mobile comes first, so the wifi round also shows that sync is turned back on after being
        // off.
        int[] types = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
        for (int type : types) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    NetworkInfo.State.CONNECTED));
            // The start request is recorded by the shadow application; onHandleIntent then runs it
            // synchronously on the test thread.
            AutoSyncUpdaterService.updateAutoSyncDueToConnectivityChange(app);
            Robolectric.buildService(AutoSyncUpdaterService.class).create().get()
                    .onHandleIntent(shadowOf(app).getNextStartedService());
            assertEquals(type == ConnectivityManager.TYPE_WIFI,
                    Account.restoreAccountWithId(app, account.mId).mAutoSyncEnabled);
        }
    }
}
