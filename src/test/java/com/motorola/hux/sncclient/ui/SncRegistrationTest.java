package com.motorola.hux.sncclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.motorola.hux.gateway.SmsDelivery;
import com.motorola.hux.sncclient.SncTestEnv;
import com.motorola.hux.sncclient.services.TransactionService;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Registration from the authenticator screen to the provider list. */
@RunWith(RobolectricTestRunner.class)
public class SncRegistrationTest {

    @Test
    public void pinBySmsVerifiesDeviceAndListsProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SncTestEnv env = new SncTestEnv(app, "2015550123");
        Robolectric.buildActivity(SncAuthenticatorActivity.class).setup();
        env.runServices(); // GET_PIN; the gateway texts the PIN
        // the authenticator waits for the verification before it opens the provider list
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendOrderedBroadcast(SmsDelivery.smsReceived("6250", env.sms.get(0)), null);
        env.runServices(); // VERIFY_DEVICE, providers cached
        assertEquals(SncAccountPrefs.SncStates.VERIFIED, SncAccountPrefs.getState(app));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SncAddAccountActivity.class.getName(), next.getComponent().getClassName());

        SncAddAccountActivity list = Robolectric.buildActivity(SncAddAccountActivity.class, next)
                .setup().get();
        env.runServices();
        // the gateway's four providers, then the app's own three kinds of account
        assertEquals(4 + 3, list.getListAdapter().getCount());
    }

    /** A sign-in request from another app while no cellular network is up: no PIN is asked for. */
    @Test
    public void ssoRequestWithoutCellularNetworkIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SncTestEnv env = new SncTestEnv(app, "2015550124");
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        app.startService(new Intent("com.motorola.hux.sncclient.action.ACTION_DEVICE_AUTH_REQ")
                .setClass(app, TransactionService.class));
        env.runServices();
        assertEquals(SncAccountPrefs.SncStates.NOT_VERIFIED, SncAccountPrefs.getState(app));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent resp = sent.get(sent.size() - 1);
        assertEquals("com.motorola.hux.sncclient.action.ACTION_DEVICE_AUTH_RESP", resp.getAction());
        assertFalse(resp.getBooleanExtra("snc_response_status", true));
    }
}
