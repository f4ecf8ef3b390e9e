package com.motorola.emnuseragent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.motorola.motoemail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class EMNBroadcastReceiverTest {

    @Test
    public void emnPushForKnownAccountRequestsSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The carrier's config package turns the user agent on; a new locale reloads the settings
        Resources own = app.getResources();
        ShadowPackageManager.resources.put("com.motorola.emailconfig", new Resources(
                own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override public int getIdentifier(String name, String type, String pkg) {
                return "bool/VF_EMN_USERAGENT_ENABLED".equals(name) ? R.bool.VF_EMN_USERAGENT_ENABLED : 0;
            }
            @Override public boolean getBoolean(int id) {
                return true;
            }
        });
        PackageInfo config = new PackageInfo();
        config.packageName = "com.motorola.emailconfig";
        shadowOf(app.getPackageManager()).installPackage(config);
        RuntimeEnvironment.setQualifiers("fr");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setBackgroundDataSetting(true);
        Account account = new Account("ann@vodafone.gr", "com.android.email");
        shadowOf(AccountManager.get(app)).addAccount(account);

        // <emn mailbox="mailat:ann@vodafone.gr" timestamp="20261216100000"/>
        byte[] doc = {3, 0x0D, 0x6A, 0, (byte) 0x85, 7, 3, 'a', 'n', 'n', '@', 'v', 'o', 'd', 'a', 'f',
                'o', 'n', 'e', '.', 'g', 'r', 0, 5, (byte) 0xC3, 7, 0x20, 0x26, 0x12, 0x16, 0x10, 0, 0, 1};
        shadowOf(app).clearStartedServices(); // (the test host matches manifest receivers by action only)
        new EMNBroadcastReceiver().onReceive(app, new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
                .setType("application/vnd.wap.emn+wbxml")
                .putExtra("header", new byte[] {(byte) 0xAF, (byte) 0x8A}).putExtra("data", doc));
        Intent start = shadowOf(app).getNextStartedService();
        EMNHandleService service = Robolectric.buildService(EMNHandleService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, ShadowContentResolver.getStatus(account, "com.android.email.provider").syncRequests);
    }
}
