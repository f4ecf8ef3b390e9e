/*
 * Implements the helper contract by delegating to the vendor MotDevicePolicyManagerExt, with the
 * EmailDPM singleton as a second store. Allow-policy codes 8 and 10 are routed to EmailDPM when
 * isPolicySupportedOnlyByEmailDPM accepts 108 or 109 respectively. The same test decides whether
 * hasGrantedPolicy answers 108 and 109 itself. Everything else goes to the extension, sometimes
 * with its result replaced or units converted. The static flag records whether the extension class
 * can be loaded at all. Constructing an instance needs that class, so the flag should be checked
 * before an instance is created.
 */
package com.motorola.email.mmi.epm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.app.epm.MotDevicePolicyManagerExt;

/**
 * Helper class for Motorola Device Policy Manager (MotDPM).
 * It is used if the device is an Enterprise Unit.
 */
class MotDPMHelperImpl extends MotDPMHelper {
    /**
     * Dependencies for this implementation.
     */
    static final boolean DEPENDENCIES_OK;
    static {

        // Throwable is caught, so a missing class or a linkage error leaves the flag false instead
        // of failing class initialization.
        boolean dependenciesOk = false;
        try {
            // Check for Enterprise Policy component
            Class.forName("com.motorola.app.epm.MotDevicePolicyManagerExt");
            dependenciesOk = true;
        } catch (Throwable t) {
        }

        DEPENDENCIES_OK = dependenciesOk;
    }

    /**
     * The motorola DevicePolicyManager that provides functionality.
     */
    private MotDevicePolicyManagerExt mDPM;

    /**
     * The EmailDPM provides additional functionality.
     */
    private EmailDPM mEmailDPM;

    public MotDPMHelperImpl(Context context) {
        // Instantiating the extension needs its class present; without it this constructor throws
        // a linkage error.
        mDPM = new MotDevicePolicyManagerExt(context);
        mEmailDPM = EmailDPM.getInstance(context);
    }

    @Override
    public void removeActiveAdmin(ComponentName componentName) {
        mDPM.removeActiveAdmin(componentName);
    }

    @Override
    public boolean isAdminActive(ComponentName who) {
        return mDPM.isAdminActive(who);
    }


    @Override
    public boolean hasGrantedPolicy(ComponentName componentName, int usesPolicy) {

        boolean bRetVal = false;

        // 108 and 109 are granted directly when only EmailDPM supports them; otherwise, like every
        // other code, the answer comes from the extension.
        switch (usesPolicy) {
            case 108:
            case 109:
                if (isPolicySupportedOnlyByEmailDPM(usesPolicy)) {
                    bRetVal = true;
                    break;
                }

                // Fall through on the other MotDPM policies

            // Pass through
            default:
                bRetVal = mDPM.hasGrantedPolicy(componentName, usesPolicy);
                break;
        }

        return bRetVal;
    }


    @Override
    public boolean enforcePasswordSet(boolean enforce) {
        mDPM.enforcePasswordSet(enforce);

        // The extension's result is not checked, and true is always returned.
        return true;
    }

    @Override
    public int setPasswordMinimumComplexity(ComponentName componentName, int minComplexity) {

        return mDPM.setPasswordMinimumComplexity(componentName, minComplexity);
    }

    @Override
    public int getPasswordMinimumComplexity(ComponentName componentName) {

        return mDPM.getPasswordMinimumComplexity(componentName);
    }

    @Override
    public boolean isActivePasswordSufficient() {
        return mDPM.isActivePasswordSufficient();
    }

    @Override
    public int setPasswordRecoveryEnabled(ComponentName componentName, boolean enabled) {

        return mDPM.setPasswordRecoveryEnabled(componentName, enabled);
    }

    @Override
    public boolean isPasswordRecoveryEnabled(ComponentName componentName) {

        return mDPM.isPasswordRecoveryEnabled(componentName);
    }


    @Override
    public int setPasswordExpirationTimeout(ComponentName componentName, long timeoutMs) {
        // MotDPM takes the expiration period in whole days
        int period_days = (int)(timeoutMs/1000/60/60/24);
        Log.d("Email/MMI/MotDPMHelperImpl", "setPasswordExpirationTimeout: period_days=" + period_days);
        return mDPM.setPasswordExpirationPeriod(componentName, period_days);
    }

    @Override
    public long getPasswordExpirationTimeout(ComponentName admin) {
        // Timeout ignored here.
        return -1;
    }

    @Override
    public boolean isPasswordExpired(ComponentName admin) {
        // Only status 0 counts as expired; any other status means not expired.
        return mDPM.getPasswordExpirationStatus() == 0 ?
                true : false;
    }

    @Override
    public String getRecoveryPassword(ComponentName componentName) {
        return mDPM.getRecoveryPassword(componentName);
    }

    @Override
    public int setExternalStorageEncryption(ComponentName componentName, boolean encrypt) {

        return mDPM.setStorageCardEncryptionRequired(componentName, encrypt);
    }

    @Override
    public boolean getExternalStorageEncryption(ComponentName admin) {

        return mDPM.isStorageCardEncryptionRequired(admin);
    }

    @Override
    public int setManualDataSyncinRoaming(ComponentName componentName, boolean enabled) {

        return mDPM.setManualDataSyncinRoaming(componentName, enabled);
    }

    @Override
    public boolean getManualDataSyncinRoaming(ComponentName componentName) {

        return mDPM.getManualDataSyncinRoaming(componentName);
    }

    @Override
    public int setAllowPolicies(ComponentName componentName, int policies, boolean enabled) {

        // When EmailDPM takes the change, the method returns 0 without calling the extension. Code
        // 8 is paired with support check 108 and code 10 with 109, the same pairing used for
        // reads.
        int result = 0;

        switch (policies) {
            case 8:
                if (isPolicySupportedOnlyByEmailDPM(108)) {
                    mEmailDPM.setPopImapAllowed(enabled);
                    return result;
                }
                break;

            case 10:
                if (isPolicySupportedOnlyByEmailDPM(109)) {
                    mEmailDPM.setConsumerEmailAllowed(enabled);
                    return result;
                }
                break;

            default:
                break;

        }

        // Not handled by EmailDPM, pass through to MotDPM
        result = mDPM.setAllowPolicies(componentName, policies, enabled);
        return result;
    }

    @Override
    public boolean isPolicyAllowed(ComponentName componentName, int policy) {

        // Reads use the same routing as setAllowPolicies, so a value written to EmailDPM is read
        // back from EmailDPM.
        switch (policy) {
            case 8:
                if (isPolicySupportedOnlyByEmailDPM(108)) {
                    return mEmailDPM.isPopImapAllowed();
                }
                break;

            case 10:
                if (isPolicySupportedOnlyByEmailDPM(109)) {
                    return mEmailDPM.isConsumerEmailAllowed();
                }
                break;

            default:
                break;

        }

        // Not handled by EmailDPM, pass through to MotDPM
        return mDPM.isPolicyAllowed(componentName, policy);
    }

    @Override
    public DevicePolicyManager getDevicePolicyManager() {
        // The platform manager is obtained from the extension rather than from a context.
        return mDPM.getDevicePolicyManager();
    }

    @Override
    public void wipeData(boolean wipeExternalStorage, boolean wipeEntirePlatform) {
        mDPM.wipeData(wipeExternalStorage, wipeEntirePlatform);
    }

    @Override
    public int getExternalStorageEncryptionStatus() {
        return mDPM.getStorageCardEncryptionStatus();
    }

    @Override
    protected boolean isPolicySupportedByMotDPM(int usesPolicy) {

        return mDPM.isPolicySupported(usesPolicy);
    }

    @Override
    protected boolean isPolicySupportedByEmailDPM(int usesPolicy) {

        return mEmailDPM.isPolicySupported(usesPolicy);
    }

    @Override
    public Intent getAddAdminIntent(ComponentName admin, String explanation) {
        // Vendor action and extra keys are used here in place of the platform constants.
        Intent intent = new Intent("com.motorola.app.action.ADD_DEVICE_ADMIN");
        intent.putExtra("com.motorola.app.extra.DEVICE_ADMIN", admin);
        intent.putExtra("com.motorola.app.extra.ADD_EXPLANATION", explanation);
        return intent;
    }
}
