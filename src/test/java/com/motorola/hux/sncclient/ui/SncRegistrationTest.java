package com.motorola.hux.sncclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.motorola.hux.gateway.SmsDelivery;
import com.motorola.hux.sncclient.SncTestEnv;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;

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
}
