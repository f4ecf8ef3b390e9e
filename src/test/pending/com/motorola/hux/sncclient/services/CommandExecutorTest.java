package com.motorola.hux.sncclient.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.motorola.hux.sncclient.SncTestEnv;
import com.motorola.hux.sncclient.protocol.SncResponse;
import com.motorola.hux.sncclient.protocol.TokenInfo;
import com.motorola.hux.sncclient.protocol.UserEndpoint;
import com.motorola.hux.sncclient.protocol.UserEndpointSet;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;
import com.motorola.hux.sncclient.utils.SncCommands;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Gateway error replies as the command layer reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandExecutorTest {
    static final String MDN = "2015550100";
    Application mApp;
    SncTestEnv mEnv;
    CommandExecutor mExec;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mEnv = new SncTestEnv(mApp, MDN);
        mEnv.gateway.addMailbox("ann@yahoo.com", "secret");
        mEnv.register();
        mEnv.addAccount("2", "ann@yahoo.com", "secret");
        mExec = new CommandExecutor(mApp);
    }

    SncResponse run(SncCommands cmd, UserEndpoint request, boolean newPassword) throws Exception {
        mExec.setExtrasInfoFromIntent(new Intent().putExtra("snc_request", request)
                .putExtra("snc_change_password", newPassword));
        return mExec.executeCommand(cmd).get(0);
    }

    @Test
    public void expiredTokenIsRefusedUntilRefreshed() throws Exception {
        mEnv.gateway.expireToken(MDN);
        assertEquals(401, run(SncCommands.GET_USER_END_POINTS, null, false).mErrorCode);
        SncAccountPrefs.setToken(mApp, ((TokenInfo) run(SncCommands.REFRESH_TOKEN, null, false))
                .mToken);
        assertFalse(run(SncCommands.GET_USER_END_POINTS, null, false).mIsError);
    }

    @Test
    public void newPasswordTheProviderRefusesIsNotStored() throws Exception {
        UserEndpoint ann = ((UserEndpointSet) run(SncCommands.GET_USER_END_POINTS, null, false))
                .mUserEndPoints.get(0);
        ann.mPassword = "guess";
        SncResponse refused = run(SncCommands.MODIFY_END_POINT, ann, true);
        assertEquals(80304, refused.mErrorCode);
        assertEquals("secret", mEnv.gateway.device(MDN).endpoints.get(ann.mUserEndpointId).password);
    }
}
