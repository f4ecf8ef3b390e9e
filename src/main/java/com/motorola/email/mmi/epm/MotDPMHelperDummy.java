/*
 * Implements the helper contract without the vendor policy extension, on top of the platform
 * DevicePolicyManager and the EmailDPM singleton. Password-expiration calls, the complexity
 * setting, wipe and admin removal are forwarded to the platform manager. Allow-policy codes 8 and
 * 10 are stored in and read back from EmailDPM. Most other calls return fixed values without
 * touching any state. All three fields are set once in the constructor, which needs a Context able
 * to supply the device policy service.
 */
package com.motorola.email.mmi.epm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Dummy helper class for Motorola Device Policy Manager (MotDPM).
 * It is used in case the device has no Enterprise Policy Management components.
 */
class MotDPMHelperDummy extends MotDPMHelper {
    /**
     * Platform manager that every forwarding call in this class goes through.
     */
    private DevicePolicyManager mDPM;
    private Context mContext;
    private EmailDPM mEmailDPM;

    public MotDPMHelperDummy(Context context) {
        mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mContext = context.getApplicationContext();
        // The singleton is fetched with the application context rather than the context passed in,
        // so it does not keep that context alive.
        mEmailDPM = EmailDPM.getInstance(mContext);
    }

    @Override
    public boolean isAdminActive(ComponentName who) {
        // No activation state is tracked here, so every admin is reported as active.
        return true;
    }

    @Override
    public void removeActiveAdmin(ComponentName componentName) {
        mDPM.removeActiveAdmin(componentName);
    }

    @Override
    public boolean hasGrantedPolicy(ComponentName componentName, int usesPolicy) {

        boolean bRetVal = false;

        // Codes 100 to 109 are granted without asking the platform; any other code gets the
        // platform's answer for that admin.
        switch (usesPolicy) {
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
                // Handled as supported
                bRetVal = true;
                break;

            // Pass through
            default:
                bRetVal = mDPM.hasGrantedPolicy(componentName, usesPolicy);
                break;
        }

        return bRetVal;
    }

    @Override
    public boolean enforcePasswordSet(boolean enforce) {
        // The enforce flag is ignored, and false tells the caller that nothing was enforced.
        return false;
    }

    @Override
    public int setPasswordMinimumComplexity(ComponentName componentName, int minComplexity) {
        // The complexity value is stored as the platform's minimum non-letter count, and the
        // getter reads that same setting. Setting 2 and then getting for the same admin gives 2.
        // The return value is always 3, whatever the platform does.
        mDPM.setPasswordMinimumNonLetter(componentName, minComplexity);

        return 3;
    }

    @Override
    public int getPasswordMinimumComplexity(ComponentName componentName) {
        return mDPM.getPasswordMinimumNonLetter(componentName);
    }

    @Override
    public boolean isActivePasswordSufficient() {
        return mDPM.isActivePasswordSufficient();
    }

    @Override
    public int setPasswordRecoveryEnabled(ComponentName componentName, boolean enabled) {

        // Nothing is stored, yet isPasswordRecoveryEnabled still reports true.
        return 1;
    }

    @Override
    public boolean isPasswordRecoveryEnabled(ComponentName componentName) {

        return true;
    }

    @Override
    public int setPasswordExpirationTimeout(ComponentName componentName, long timeout) {
        // The timeout is passed on unchanged, and the result is always 0.
        mDPM.setPasswordExpirationTimeout(componentName, timeout);

        return 0;
    }

    @Override
    public long getPasswordExpirationTimeout(ComponentName admin) {
        return mDPM.getPasswordExpirationTimeout(admin);
    }

    @Override
    public boolean isPasswordExpired(ComponentName admin) {
        // The expiry time in milliseconds minus now. For example, an expiry 1000 ms before now
        // gives -1000, so the password counts as expired. Exactly now gives 0, which counts as not
        // expired. An expiry of 0 means none is set, which also counts as not expired.
        long expiration = mDPM.getPasswordExpiration(admin);
        long timedout = expiration - System.currentTimeMillis();
        if (expiration != 0 && timedout < 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getRecoveryPassword(ComponentName componentName) {
        // Fixed text is returned, since no recovery password exists here.
        return "Unsupported";
    }

    @Override
    public int setExternalStorageEncryption(ComponentName componentName, boolean encrypt) {

        // The storage-encryption calls store nothing and always return 0 or false.
        return 0;
    }

    @Override
    public int getExternalStorageEncryptionStatus() {

        return 0;
    }

    @Override
    public boolean getExternalStorageEncryption(ComponentName admin) {

        return false;
    }

    @Override
    public int setManualDataSyncinRoaming(ComponentName componentName, boolean enabled) {

        return 1;
    }

    @Override
    public boolean getManualDataSyncinRoaming(ComponentName componentName) {

        return false;
    }

    @Override
    public int setAllowPolicies(ComponentName componentName, int policies, boolean enabled) {

        // Codes 8 and 10 are recorded in EmailDPM and return 3; any other code changes nothing and
        // returns 0.
        int result = 3;

        switch (policies) {
            case 8:
                mEmailDPM.setPopImapAllowed(enabled);
                break;
            case 10:
                mEmailDPM.setConsumerEmailAllowed(enabled);
                break;

            default:
                result = 0;
                break;
        }

        return result;
    }

    @Override
    public boolean isPolicyAllowed(ComponentName componentName, int policy) {

        // Codes other than 8 and 10 are reported as allowed; those two read back what
        // setAllowPolicies stored.
        boolean isAllowed = true;

        switch (policy) {
            case 8:
                isAllowed = mEmailDPM.isPopImapAllowed();
                break;
            case 10:
                isAllowed = mEmailDPM.isConsumerEmailAllowed();
                break;

            default:
                isAllowed = true;
                break;
        }

        return isAllowed;
    }

    @Override
    public DevicePolicyManager getDevicePolicyManager() {
        return mDPM;
    }

    @Override
    public void wipeData(boolean wipeExternalStorage, boolean wipeEntirePlatform) {
        // Both flags are ignored; the platform is always asked to wipe with the external-storage
        // flag.
        mDPM.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
    }

    @Override
    protected boolean isPolicySupportedByMotDPM(int usesPolicy) {

        // Return currently supported policies
        boolean bRetVal = false;
        // Only codes 4 and 8 count as supported here.
        switch (usesPolicy) {
            case 4:
            case 8:
                bRetVal = true;
                break;

            default:
                break;
        }

        return bRetVal;
    }

    @Override
    protected boolean isPolicySupportedByEmailDPM(int usesPolicy) {

        // Return currently supported policies
        return mEmailDPM.isPolicySupported(usesPolicy);
    }

    @Override
    public void deviceAdminDisabled() {
        // The policies held in EmailDPM are cleared, which changes what isPolicyAllowed later
        // reports for codes 8 and 10.
        mEmailDPM.clearAllEmailPolicies();
    }

    @Override
    public Intent getAddAdminIntent(ComponentName admin, String explanation) {
        // The platform add-admin action and extras are used; the caller must start the returned
        // intent itself.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
        return intent;
    }
}
