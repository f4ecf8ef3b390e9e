package com.motorola.hux.sncclient;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.emailcommon.provider.EmailContent;
import com.motorola.email.provider.MotorolaEmailProvider;
import com.motorola.hux.gateway.ProvisioningGateway;
import com.motorola.hux.gateway.SmsDelivery;
import com.motorola.hux.sncclient.db.SnCDBAdapter;
import com.motorola.hux.sncclient.protocol.EndpointServices;
import com.motorola.hux.sncclient.protocol.UserEndpoint;
import com.motorola.hux.sncclient.services.TransactionService;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;
import com.motorola.hux.sncclient.utils.SncActions;
import com.motorola.hux.sncclient.utils.SncCheckinStats;
import com.motorola.hux.sncclient.utils.SncNotificationController;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** A phone with the cloud client, on a cellular network, and a stand-in gateway of its own. */
public class SncTestEnv {
    public final List<String> sms = new ArrayList<String>();
    public final ProvisioningGateway gateway;
    private final Application mApp;
    private static ProvisioningGateway sLast;

    public SncTestEnv(Application app, String mdn) throws Exception {
        mApp = app;
        if (sLast != null) {
            sLast.stop();
        }
        gateway = sLast = new ProvisioningGateway();
        gateway.sms = (to, text) -> sms.add(text);
        // a new process: the client's caches and database start empty
        for (String f : new String[] {"sPin", "sToken", "sTokenExpiryDate", "sAppState",
                "sProvisioningGateway"}) {
            ReflectionHelpers.setStaticField(SncAccountPrefs.class, f, null);
        }
        ReflectionHelpers.setStaticField(SnCDBAdapter.class, "sMe", null);
        ReflectionHelpers.setStaticField(SncNotificationController.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SncNotificationController.class, "sIsNotificationShown",
                false);
        ReflectionHelpers.setStaticField(SncCheckinStats.class, "sInstance", null);
        // and the mail database: a provider a thread of an earlier test made between two tests
        // is bound to that test's application and database
        Robolectric.setupContentProvider(MotorolaEmailProvider.class, EmailContent.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SncAccountPrefs.getSharedPreferences(app).edit()
                .putString("provisioning_gateway", gateway.url()).commit();
        app.getSharedPreferences("TestConfig", Context.MODE_PRIVATE).edit()
                .putString("VERIZON_TEST_MDN", mdn).commit();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setNetworkOperator("311480");
    }

    /** Registers the device as the provider list does: PIN request, the PIN by SMS, verification. */
    public void register() throws Exception {
        mApp.startService(new Intent(mApp, TransactionService.class)
                .putExtra("snc_action", SncActions.GET_PROVIDERS));
        runServices();
        mApp.sendOrderedBroadcast(SmsDelivery.smsReceived("6250", sms.get(sms.size() - 1)), null);
        runServices();
    }

    /**
     * Adds a webmail account as the credential screen does, with the e-mail service; returns the
     * id of the app's account for it.
     */
    public long addAccount(String providerId, String email, String password) throws Exception {
        UserEndpoint e = new UserEndpoint();
        e.mProviderId = providerId;
        e.mEmailAddress = email;
        e.mPassword = password;
        EndpointServices mail = new EndpointServices();
        mail.mServiceId = "1";
        e.mServiceInfo.add(mail);
        mApp.startService(new Intent(mApp, TransactionService.class)
                .putExtra("snc_action", SncActions.ADD_ACCOUNT).putExtra("snc_request", e));
        runServices();
        return Long.parseLong(AccountManager.get(mApp).getUserData(
                new Account(email, "com.verizon.hux.email"), "_id"));
    }

    /** Another app installed on the phone, not signed as this one; returns its context. */
    public static Context otherApp(Application app) throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        return app.createPackageContext(other.packageName, 0);
    }

    /** Runs the intent services the app started, and those they start in turn. */
    @SuppressWarnings("unchecked")
    public void runServices() throws Exception {
        Intent i;
        shadowOf(Looper.getMainLooper()).idle();
        while ((i = shadowOf(mApp).getNextStartedService()) != null) {
            Class<?> s = Class.forName(i.getComponent().getClassName());
            if (!IntentService.class.isAssignableFrom(s)) {
                continue; // the app's long-running services (mail sync) are not run here
            }
            Class<? extends IntentService> c = (Class<? extends IntentService>) s;
            Robolectric.buildIntentService(c, i).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
