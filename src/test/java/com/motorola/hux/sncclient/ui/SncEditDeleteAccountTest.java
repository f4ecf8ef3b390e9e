/*
 * Edits a cloud account's password and name from its edit screen, then deletes it from the delete
 * screen, checking that the gateway's endpoint and the app's account change with each step. A
 * second test checks that a delete success broadcast from another installed package leaves the
 * delete screen open. Each test builds its own SncTestEnv, which stops the previous gateway and
 * starts a new one, so both tests can share one phone number.
 */
package com.motorola.hux.sncclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.motorola.hux.gateway.ProvisioningGateway;
import com.motorola.hux.sncclient.R;
import com.motorola.hux.sncclient.SncTestEnv;
import com.motorola.hux.sncclient.utils.EmailAccount;
import com.motorola.hux.sncclient.utils.SncActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Editing and deleting a cloud account from its screens; the app's account follows. */
@RunWith(RobolectricTestRunner.class)
public class SncEditDeleteAccountTest {
    /**
     * Reused by both tests, since each builds a new environment and gateway for it.
     */
    static final String MDN = "2015550160";

    @Test
    public void editThenDelete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SncTestEnv env = new SncTestEnv(app, MDN);
        env.gateway.addMailbox("ann@yahoo.com", "secret");
        env.register();
        // The returned id is the app's account id, which both screens take as the "accountId"
        // extra.
        long id = env.addAccount("2", "ann@yahoo.com", "secret");

        // The edit below sends "changed", so the gateway must now hold that password for the
        // mailbox.
        env.gateway.addMailbox("ann@yahoo.com", "changed"); // new password at the provider
        SncEditAccountActivity edit = Robolectric.buildActivity(SncEditAccountActivity.class,
                new Intent().putExtra("accountId", id)).setup().get();
        ((EditText) edit.findViewById(R.id.password)).setText("changed");
        ((EditText) edit.findViewById(R.id.account_name)).setText("Work");
        edit.findViewById(R.id.okay_button).performClick();
        // Runs the update request the okay button started, so the gateway holds the new values
        // before they are read.
        env.runServices();
        // The device has only the one endpoint added above, so the first value of its endpoint map
        // is that account.
        ProvisioningGateway.Endpoint onServer =
                env.gateway.device(MDN).endpoints.values().iterator().next();
        assertEquals("changed", onServer.password);
        assertEquals("Work", onServer.accountName);
        // The new name is stored on the app's account as well as on the gateway.
        assertEquals("Work", EmailAccount.getAccount(app, id).getAccountName());

        // Building and setting up the delete screen is enough to start the deletion; no button is
        // pressed.
        Robolectric.buildActivity(SncDeleteAccountActivity.class,
                new Intent().putExtra("accountId", id)).setup();
        env.runServices();
        // The gateway's endpoint and the app's account are both gone after the one delete request.
        assertTrue(env.gateway.device(MDN).endpoints.isEmpty());
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.verizon.hux.email").length);
    }

    /** A success for the delete sent by another app is not taken for the service's answer. */
    @Test
    public void deleteSuccessFromAnotherAppIsIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SncTestEnv env = new SncTestEnv(app, MDN);
        env.gateway.addMailbox("ann@yahoo.com", "secret");
        env.register();
        long id = env.addAccount("2", "ann@yahoo.com", "secret");
        SncDeleteAccountActivity delete = Robolectric.buildActivity(SncDeleteAccountActivity.class,
                new Intent().putExtra("accountId", id)).setup().get();
        // Sent from another package's context, with the delete action and a success status.
        SncTestEnv.otherApp(app).sendBroadcast(new Intent("com.motorola.hux.sncclient.SNC_RESPONSE")
                .putExtra("snc_action", SncActions.DELETE_ACCOUNT)
                .putExtra("snc_response_status", true));
        ShadowLooper.idleMainLooper();
        // Idling the main looper above gives the screen's receiver its chance to run, so this
        // checks that it did not act on the broadcast.
        assertFalse(delete.isFinishing());
    }
}
