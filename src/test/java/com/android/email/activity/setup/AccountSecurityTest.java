/*
 * A Robolectric test of the security flow for an account held for security. It saves an account
 * with a simple-password policy and the hold flag set, then opens AccountSecurity for it and
 * expects a device-admin request. The shadow DevicePolicyManager is made to report the admin
 * active and the password sufficient before the request's OK result is returned. The test then
 * waits for the activity to finish and polls the stored account until the hold bit clears.
 */
package com.android.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.email.SecurityPolicy;
import com.android.emailcommon.provider.HostAuth;
import com.motorola.email.DevicePolicyManagerEx;
import com.motorola.email.mmi.epm.MotDPMHelper;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountSecurityTest {

    @Test
    public void activatesTheAdminAndClearsTheSecurityHold() throws Exception {
        // The policy singletons keep the context of the test that made them
        for (Class<?> c : new Class<?>[] {SecurityPolicy.class, DevicePolicyManagerEx.class,
                MotDPMHelper.class}) {
            // This must run before anything below touches these classes, or they keep the earlier
            // test's context.
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.setEmailAddress("user@example.com");
        account.getOrCreateHostAuthRecv(context).setConnection("eas", "127.0.0.1", 443,
                HostAuth.FLAG_SSL);
        Policy policy = new Policy();
        // A password requirement gives the device a policy it has to meet before the hold can
        // lift.
        policy.mPasswordMode = Policy.PASSWORD_MODE_SIMPLE;
        account.mPolicy = policy;
        // The bit is OR-ed in, leaving any other flags as they are.
        account.mFlags |= Account.FLAGS_SECURITY_HOLD;
        account.save(context);

        Activity a = Robolectric.buildActivity(AccountSecurity.class,
                AccountSecurity.actionUpdateSecurityIntent(context, account.mId, false))
                .setup().get();
        Intent addAdmin = shadowOf(a).getNextStartedActivity();
        // Only the suffix is checked, so the action's package prefix is not pinned.
        assertTrue(addAdmin.getAction().endsWith("ADD_DEVICE_ADMIN"));

        ShadowDevicePolicyManager dpm =
                shadowOf(context.getSystemService(DevicePolicyManager.class));
        // The admin and password state are set before the OK result arrives, so the activity's
        // recheck finds the policy met.
        dpm.setActiveAdmin(new ComponentName(context, SecurityPolicy.PolicyAdmin.class));
        dpm.setActivePasswordSufficient(true);
        shadowOf(a).receiveResult(addAdmin, Activity.RESULT_OK, null);
        // Up to 100 rounds of a 50 ms sleep plus a main-looper drain, about 5 s in all. Work done
        // off the main thread can post back and be run here.
        for (int i = 0; i < 100 && !a.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.isFinishing());
        // This poll only sleeps and rereads the row each round, because the flag is written to the
        // provider rather than posted to the looper.
        for (int i = 0; i < 100 && (Account.restoreAccountWithId(context, account.mId).mFlags
                & Account.FLAGS_SECURITY_HOLD) != 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, Account.restoreAccountWithId(context, account.mId).mFlags
                & Account.FLAGS_SECURITY_HOLD);
    }
}
