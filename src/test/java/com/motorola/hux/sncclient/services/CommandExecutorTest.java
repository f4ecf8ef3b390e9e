/*
 * Registers a device, adds one webmail account, then calls CommandExecutor directly to change that
 * account's password to one the gateway mailbox does not hold. It checks the error code in the
 * reply and that the gateway still keeps the original password.
 */
package com.motorola.hux.sncclient.services;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.motorola.hux.sncclient.SncTestEnv;
import com.motorola.hux.sncclient.protocol.UserEndpoint;
import com.motorola.hux.sncclient.protocol.UserEndpointSet;
import com.motorola.hux.sncclient.utils.SncCommands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Gateway error replies as the command layer reads them. */
@RunWith(RobolectricTestRunner.class)
public class CommandExecutorTest {
    /**
     * Phone number of the test device; the gateway's device record in the last assertion is looked
     * up by it.
     */
    static final String MDN = "2015550100";

    @Test
    public void newPasswordTheProviderRefusesIsNotStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SncTestEnv env = new SncTestEnv(app, MDN);
        env.gateway.addMailbox("ann@yahoo.com", "secret");
        env.register();
        env.addAccount("2", "ann@yahoo.com", "secret");
        CommandExecutor exec = new CommandExecutor(app);
        // The account is read back from the gateway so that the endpoint carries its id.
        UserEndpoint ann = ((UserEndpointSet) exec.executeCommand(
                SncCommands.GET_USER_END_POINTS).get(0)).mUserEndPoints.get(0);
        ann.mPassword = "guess";
        // The change-password extra marks this modify request as a password change.
        exec.setExtrasInfoFromIntent(new Intent().putExtra("snc_request", ann)
                .putExtra("snc_change_password", true));
        // The reply must carry error code 80304, and the endpoint's password on the gateway must
        // stay unchanged.
        assertEquals(80304, exec.executeCommand(SncCommands.MODIFY_END_POINT).get(0).mErrorCode);
        assertEquals("secret", env.gateway.device(MDN).endpoints.get(ann.mUserEndpointId).password);
    }
}
