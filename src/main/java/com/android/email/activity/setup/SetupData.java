package com.android.email.activity.setup;

import android.accounts.AccountAuthenticatorResponse;
import android.os.Bundle;

import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Policy;

/**
 * The state of one account setup flow, shared by its screens (and by the silent setup of
 * AutoEmailAccountManager); the screens keep it across recreation with save/restore.
 */
public class SetupData {
    // Flow modes: 0 normal (opens the inbox at the end), 1 and 2 from the provider list (2: no
    // inbox at the end), 3 edit an existing account, 4 silent setup, 5 restore an Exchange account
    public static final int FLOW_MODE_NORMAL = 0;
    public static final int FLOW_MODE_NO_INBOX = 2;
    public static final int FLOW_MODE_EDIT = 3;
    // Check settings mode of a flow that asks the server's address by autodiscover
    public static final int CHECK_AUTODISCOVER = 4;

    private static final String STATE = "com.android.email.activity.setup.SetupData";

    private static int sFlowMode = FLOW_MODE_NORMAL;
    private static Account sAccount = new Account();
    private static Policy sPolicy;
    private static boolean sAutoSetup;
    private static boolean sAllowAutodiscover;
    private static int sCheckSettingsMode;
    private static boolean sDefault;
    private static String sEmailAddressDomain;
    private static boolean sProvidersOrAutoDiscoveryUsed;
    private static AccountAuthenticatorResponse sAccountAuthenticatorResponse;

    /** Starts a flow with a new, empty account. */
    public static void init(int flowMode) {
        init(flowMode, new Account());
    }

    public static synchronized void init(int flowMode, Account account) {
        sFlowMode = flowMode;
        sAccount = account;
        sPolicy = null;
        sAllowAutodiscover = false;
        sCheckSettingsMode = 0;
        sDefault = false;
        sProvidersOrAutoDiscoveryUsed = false;
        sAccountAuthenticatorResponse = null;
    }

    public static int getFlowMode() { return sFlowMode; }
    public static Account getAccount() { return sAccount; }
    public static Policy getPolicy() { return sPolicy; }
    public static void setPolicy(Policy policy) { sPolicy = policy; }
    public static boolean isAutoSetup() { return sAutoSetup; }
    public static void setAutoSetup(boolean autoSetup) { sAutoSetup = autoSetup; }
    public static boolean isAllowAutodiscover() { return sAllowAutodiscover; }
    public static void setAllowAutodiscover(boolean allow) { sAllowAutodiscover = allow; }
    public static int getCheckSettingsMode() { return sCheckSettingsMode; }
    public static void setCheckSettingsMode(int mode) { sCheckSettingsMode = mode; }
    public static boolean isDefault() { return sDefault; }
    public static void setDefault(boolean isDefault) { sDefault = isDefault; }
    public static String getEmailAddressDomain() { return sEmailAddressDomain; }
    public static void setEmailAddressDomain(String domain) { sEmailAddressDomain = domain; }
    public static boolean isProvidersOrAutoDiscoveryUsed() { return sProvidersOrAutoDiscoveryUsed; }
    public static void setProvidersOrAutoDiscoveryUsed(boolean used) {
        sProvidersOrAutoDiscoveryUsed = used;
    }

    public static AccountAuthenticatorResponse getAccountAuthenticatorResponse() {
        return sAccountAuthenticatorResponse;
    }

    public static void setAccountAuthenticatorResponse(AccountAuthenticatorResponse response) {
        sAccountAuthenticatorResponse = response;
    }

    public static void save(Bundle outState) {
        Bundle b = new Bundle();
        b.putInt("flowMode", sFlowMode);
        b.putParcelable("account", sAccount);
        b.putParcelable("policy", sPolicy);
        b.putBoolean("autoSetup", sAutoSetup);
        b.putBoolean("allowAutodiscover", sAllowAutodiscover);
        b.putInt("checkSettingsMode", sCheckSettingsMode);
        b.putBoolean("default", sDefault);
        b.putString("domain", sEmailAddressDomain);
        b.putBoolean("providersOrAutoDiscoveryUsed", sProvidersOrAutoDiscoveryUsed);
        b.putParcelable("response", sAccountAuthenticatorResponse);
        outState.putBundle(STATE, b);
    }

    /** Puts back what save stored; a null or foreign bundle leaves the state as it is. */
    public static void restore(Bundle savedInstanceState) {
        Bundle b = savedInstanceState == null ? null : savedInstanceState.getBundle(STATE);
        if (b == null) return;
        b.setClassLoader(SetupData.class.getClassLoader());
        sFlowMode = b.getInt("flowMode");
        sAccount = b.getParcelable("account");
        sPolicy = b.getParcelable("policy");
        sAutoSetup = b.getBoolean("autoSetup");
        sAllowAutodiscover = b.getBoolean("allowAutodiscover");
        sCheckSettingsMode = b.getInt("checkSettingsMode");
        sDefault = b.getBoolean("default");
        sEmailAddressDomain = b.getString("domain");
        sProvidersOrAutoDiscoveryUsed = b.getBoolean("providersOrAutoDiscoveryUsed");
        sAccountAuthenticatorResponse = b.getParcelable("response");
    }
}
