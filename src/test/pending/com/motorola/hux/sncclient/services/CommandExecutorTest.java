package com.motorola.hux.sncclient.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;


import com.motorola.hux.gateway.ProvisioningGateway;
import com.motorola.hux.sncclient.protocol.EndpointServices;
import com.motorola.hux.sncclient.protocol.ExchangeInfo;
import com.motorola.hux.sncclient.protocol.MasterEndpointSet;
import com.motorola.hux.sncclient.protocol.PinInfo;
import com.motorola.hux.sncclient.protocol.ProfileData;
import com.motorola.hux.sncclient.protocol.SncResponse;
import com.motorola.hux.sncclient.protocol.TokenInfo;
import com.motorola.hux.sncclient.protocol.UpdateProfileResponse;
import com.motorola.hux.sncclient.protocol.UserEndpoint;
import com.motorola.hux.sncclient.protocol.UserEndpointSet;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;
import com.motorola.hux.sncclient.utils.SncCommands;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Each command as CommandBuilder builds it, sent to the stand-in gateway, read by its parser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommandExecutorTest {
    static ProvisioningGateway sGateway;
    static int sMdn = 5550100;
    final List<String> mSms = new ArrayList<String>();
    Context mCtx;
    CommandExecutor mExec;

    @Before
    public void setUp() throws Exception {
        if (sGateway == null) {
            sGateway = new ProvisioningGateway();
            sGateway.addMailbox("ann@yahoo.com", "secret");
        }
        sGateway.sms = (mdn, text) -> mSms.add(text);
        mCtx = RuntimeEnvironment.getApplication();
        SncAccountPrefs.getSharedPreferences(mCtx).edit()
                .putString("provisioning_gateway", sGateway.url()).commit();
        // a phone of its own for every test
        mCtx.getSharedPreferences("TestConfig", 0).edit()
                .putString("VERIZON_TEST_MDN", "201" + sMdn++).commit();
        mExec = new CommandExecutor(mCtx);
    }

    SncResponse run(SncCommands cmd, Parcelable request, boolean newPassword) throws Exception {
        Intent i = new Intent().putExtra("snc_request", request)
                .putExtra("snc_change_password", newPassword);
        mExec.setExtrasInfoFromIntent(i);
        ArrayList<? extends SncResponse> res = mExec.executeCommand(cmd);
        return res.get(0);
    }

    static UserEndpoint account(String providerId, String email, String password) {
        UserEndpoint e = new UserEndpoint();
        e.mProviderId = providerId;
        e.mEmailAddress = email;
        e.mPassword = password;
        e.mAccountName = "Ann";
        e.mDisplayName = email;
        EndpointServices mail = new EndpointServices();
        mail.mServiceId = "1";
        e.mServiceInfo.add(mail);
        return e;
    }

    /** GET_PIN, the PIN by SMS, VERIFY_DEVICE; returns the providers. */
    MasterEndpointSet register() throws Exception {
        assertTrue(run(SncCommands.GET_PIN, null, false) instanceof PinInfo);
        String sms = mSms.get(mSms.size() - 1);
        SncAccountPrefs.setPin(mCtx, sms.substring("VZWPIN:".length(), sms.indexOf('/')));
        return (MasterEndpointSet) run(SncCommands.VERIFY_DEVICE, null, false);
    }

    void addFirstAccount() throws Exception {
        register();
        TokenInfo t = (TokenInfo) run(SncCommands.GET_TOKEN,
                account("2", "ann@yahoo.com", "secret"), false);
        assertFalse(t.mIsError);
        SncAccountPrefs.setToken(mCtx, t.mToken);
    }

    @Test
    public void registerListsProviders() throws Exception {
        MasterEndpointSet providers = register();
        assertFalse(providers.mIsError);
        assertEquals(4, providers.mMasterEndPoints.size());
        assertEquals("Yahoo", providers.mMasterEndPoints.get(1).mProvider);
        assertTrue(providers.mMasterEndPoints.get(1).isHuxProvider());
    }

    @Test
    public void addAccountFetchesTokenAndWrongPasswordFails() throws Exception {
        register();
        SncResponse bad = run(SncCommands.GET_TOKEN, account("2", "ann@yahoo.com", "nope"), false);
        assertTrue(bad.mIsError);
        assertEquals(80304, bad.mErrorCode);
        addFirstAccount();
        UserEndpointSet list = (UserEndpointSet) run(SncCommands.GET_USER_END_POINTS, null, false);
        assertEquals("ann@yahoo.com", list.mUserEndPoints.get(0).mEmailAddress);
    }

    @Test
    public void editAndDeleteAccount() throws Exception {
        addFirstAccount();
        sGateway.addMailbox("bob@aol.com", "pw");
        UserEndpoint added = ((UserEndpointSet) run(SncCommands.ADD_END_POINT,
                account("1", "bob@aol.com", "pw"), false)).mUserEndPoints.get(0);
        added.mAccountName = "Bob";
        added.mPassword = "new";
        SncResponse refused = run(SncCommands.MODIFY_END_POINT, added, true);
        assertEquals(80304, refused.mErrorCode);
        UserEndpointSet modified = (UserEndpointSet) run(SncCommands.MODIFY_END_POINT, added, false);
        assertEquals("Bob", modified.mUserEndPoints.get(0).mAccountName);
        UserEndpointSet left = (UserEndpointSet) run(SncCommands.DELETE_END_POINT, added, false);
        assertEquals(1, left.mUserEndPoints.size());
        assertEquals("ann@yahoo.com", left.mUserEndPoints.get(0).mEmailAddress);
    }

    @Test
    public void restoreChecksPasswordAndProfileComesBack() throws Exception {
        addFirstAccount();
        UserEndpoint known = ((UserEndpointSet) run(SncCommands.GET_USER_END_POINTS, null, false))
                .mUserEndPoints.get(0);
        register(); // as after a reinstall
        known.mPassword = "secret";
        TokenInfo t = (TokenInfo) run(SncCommands.GET_TOKEN, known, false);
        SncAccountPrefs.setToken(mCtx, t.mToken);
        ProfileData backup = new ProfileData();
        backup.mFirstName = "201";
        backup.mExchangeInfoSet = new com.motorola.hux.sncclient.protocol.ExchangeInfoSet();
        ExchangeInfo eas = new ExchangeInfo();
        eas.order = "0";
        eas.exchangeEmail = "ann@corp.example";
        eas.exchangeServer = "mail.corp.example";
        backup.mExchangeInfoSet.mExchangeInfos.add(eas);
        assertEquals("true", ((UpdateProfileResponse) run(SncCommands.UPDATE_PROFILE, backup,
                false)).mSuccess);
        ProfileData back = (ProfileData) run(SncCommands.GET_PROFILE, null, false);
        assertEquals("mail.corp.example",
                back.mExchangeInfoSet.mExchangeInfos.get(0).exchangeServer);
    }

    @Test
    public void expiredTokenIsRefused() throws Exception {
        addFirstAccount();
        sGateway.expireToken(com.motorola.hux.sncclient.utils.SncUtils.getPhoneMdn(mCtx));
        assertEquals(401, run(SncCommands.GET_USER_END_POINTS, null, false).mErrorCode);
        TokenInfo t = (TokenInfo) run(SncCommands.REFRESH_TOKEN, null, false);
        SncAccountPrefs.setToken(mCtx, t.mToken);
        assertFalse(run(SncCommands.GET_USER_END_POINTS, null, false).mIsError);
    }
}
