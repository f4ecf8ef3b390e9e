package com.motorola.email;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.motorola.email.mmi.epm.MotDPMHelper;
import com.motorola.emailcommon.utility.EmailLogger;

/**
 * This class is a singleton class which interacts with DevicePolicyManager and creates a
 * DevicePolicyManagerEx. This DevicePolicyManagerEx can be used to query/set device Policies.
 */
public class DevicePolicyManagerEx {
    private static final String LOG_TAG = "Email/DevicePolicyManagerEx";
    /**
     * Created once from the application context by getInstance and never cleared afterwards.
     */
    private static DevicePolicyManagerEx sInstance;
    private DevicePolicyManager mDPM;
    private MotDPMHelper mMotDPM;

    /**
     * Constructor
     */
    protected DevicePolicyManagerEx() {
        // Both delegates stay null here, so a subclass using this constructor must override every
        // method it calls.
        mDPM = null;
        mMotDPM = null;
    }

    /**
     * Constructor.
     */
    private DevicePolicyManagerEx(Context context) {
        mDPM = null;
        // The platform DevicePolicyManager comes from the helper, so both delegates share one
        // source.
        mMotDPM = MotDPMHelper.getInstance(context);
        mDPM = mMotDPM.getDevicePolicyManager();
    }

    public static synchronized DevicePolicyManagerEx getInstance(Context context) {
        if (sInstance == null) {
            // The application context keeps the singleton from holding an Activity; contexts
            // passed on later calls are ignored.
            sInstance = new DevicePolicyManagerEx(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @param admin The {@link ComponentName} for the
     * {@link DeviceAdminReceiver} component. This should be included in the
     * intent.
     * @param explanation Optional explanation for why this
     * admin is being added.
     * @return An Intent to be used to launch Activity to add the device admin.
     */
    public android.content.Intent getAddAdminIntent(ComponentName admin, String explanation) {
        return mMotDPM.getAddAdminIntent(admin, explanation);
    }

    /**
     * Check if an application component is an active DeviceAdmin. This provides
     * an interface which supports DeviceAdmin policies for both Android DPM and
     * MotDPM
     *
     * @param who ComponentName or the component to check
     * @return true if an active admin, false if not.
     */
    public boolean isAdminActive(ComponentName who) {
        // Both the helper and the platform must report the component active. The platform is not
        // queried when the helper already says no.
        return (mMotDPM.isAdminActive(who) && mDPM.isAdminActive(who));
    }

    /**
     * Check if a given policy in MotDPM is granted for an application
     * component.
     *
     * @param admin Specifies a component for which the policy to be checked.
     * @param usesPolicy Specifies the policy to be checked
     * @return true if the policy is granted else false.
     */
    public boolean hasGrantedPolicy(ComponentName admin, int usesPolicy) {
        // Checks only the helper; the platform manager is not consulted.
        return mMotDPM.hasGrantedPolicy(admin, usesPolicy);
    }

    /**
     * @param who Admin component
     * @param quality Lowest password quality
     */
    public void setPasswordQuality(ComponentName who, int quality) {
        // Each setter logs before delegating, so the requested value appears in the log even if
        // the call throws.
        EmailLogger.debug(LOG_TAG, "setPasswordQuality: quality=" + quality);
        // Quality, length, numeric, symbol and history rules go to the platform manager, while
        // expiration, sufficiency and complexity go to the helper.
        mDPM.setPasswordQuality(who, quality);
    }

    /**
     * @param who Admin component
     */
    public int getPasswordQuality(ComponentName who) {
        int quality = mDPM.getPasswordQuality(who);
        EmailLogger.debug(LOG_TAG, "getPasswordQuality: quality=" + quality);
        return quality;
    }

    /**
     * @param who Admin component
     * @param length Minimum number of characters in the password
     */
    public void setPasswordMinimumLength(ComponentName who, int length) {
        EmailLogger.debug(LOG_TAG, "setPasswordMinimumLength: length=" + length);
        mDPM.setPasswordMinimumLength(who, length);
    }

    /**
     * @param who Admin component
     */
    public int getPasswordMinimumLength(ComponentName who) {
        int length = mDPM.getPasswordMinimumLength(who);
        EmailLogger.debug(LOG_TAG, "getPasswordMinimumLength: length=" + length);
        return length;
    }

    /**
     * @param who Admin component
     */
    public void setPasswordMinimumNumeric(ComponentName who, int length) {
        EmailLogger.debug(LOG_TAG, "setPasswordMinimumNumeric: length=" + length);
        mDPM.setPasswordMinimumNumeric(who, length);
    }

    /**
     * @param who Admin component
     */
    public void setPasswordMinimumSymbols(ComponentName who, int length) {
        EmailLogger.debug(LOG_TAG, "setPasswordMinimumSymbols: length=" + length);
        mDPM.setPasswordMinimumSymbols(who, length);
    }

    /**
     * @param who Admin component
     */
    public void setPasswordHistoryLength(ComponentName who, int length) {
        EmailLogger.debug(LOG_TAG, "setPasswordHistoryLength: length=" + length);
        mDPM.setPasswordHistoryLength(who, length);
    }

    /**
     * @param who Admin component
     */
    public int getPasswordHistoryLength(ComponentName who) {
        int length = mDPM.getPasswordHistoryLength(who);
        EmailLogger.debug(LOG_TAG, "getPasswordHistoryLength: length=" + length);
        return length;
    }

    /**
     * @param who Admin component
     * @param timeout Password expiration time out.
     */
    public void setPasswordExpirationTimeout(ComponentName who, long timeout) {
        // Expiration is kept by the helper, so it reads back only through
        // getPasswordExpirationTimeout.
        mMotDPM.setPasswordExpirationTimeout(who, timeout);
    }

    /**
     * @param who Admin component
     */
    public long getPasswordExpirationTimeout(ComponentName who) {
        return mMotDPM.getPasswordExpirationTimeout(who);
    }

    /**
     * @param who Admin component
     */
    public boolean isPasswordExpired(ComponentName who) {
        return mMotDPM.isPasswordExpired(who);
    }

    public boolean isActivePasswordSufficient() {
        // Asks the helper, not the platform manager.
        boolean isSufficient = mMotDPM.isActivePasswordSufficient();
        EmailLogger.debug(LOG_TAG, "isActivePasswordSufficient=" + isSufficient);
        return isSufficient;
    }

    public boolean enforcePasswordSet() {
        EmailLogger.debug(LOG_TAG, "enforcePasswordSet = true");
        // Always passes true; the result comes straight from the helper.
        return mMotDPM.enforcePasswordSet(true);
    }

    /**
     * @param who Admin component
     * @param num The number of times user can fail to enter the password
     */
    public void setMaximumFailedPasswordsForWipe(ComponentName who, int num) {
        EmailLogger.debug(LOG_TAG, "setMaximumFailedPasswordsForWipe: num=" + num);
        mDPM.setMaximumFailedPasswordsForWipe(who, num);
    }

    /**
     * @param who Admin component
     * @param timeMs Maximum time to lock which is specified in terms of msec.
     */
    public void setMaximumTimeToLock(ComponentName who, long timeMs) {
        EmailLogger.debug(LOG_TAG, "setMaximumTimeToLock: timeMs=" + timeMs);
        // The value is in milliseconds, for example 300000 for five minutes, and is passed on
        // unchanged.
        mDPM.setMaximumTimeToLock(who, timeMs);
    }

    /**
     * @param who Admin component
     */
    public long getMaximumTimeToLock(ComponentName who) {
        long timeMs = mDPM.getMaximumTimeToLock(who);
        EmailLogger.debug(LOG_TAG, "getMaximumTimeToLock: timeMs=" + timeMs);
        return timeMs;
    }

    /**
     * Wipes the device silently, including the SD card. The flags are ignored.
     */
    public void wipeData(int flags) {
        boolean wipeSD = true;
        boolean silentWipe = true;
        EmailLogger.debug(LOG_TAG, "wipeData: wipeSD=" + wipeSD + " silentWipe=" + silentWipe);
        mMotDPM.wipeData(wipeSD, silentWipe);
    }

    public int getStorageEncryptionStatus() {
        // Read from the platform manager; the external storage status comes from the helper
        // instead.
        int status = mDPM.getStorageEncryptionStatus();
        EmailLogger.debug(LOG_TAG, "getStorageEncryptionStatus: status=" + status);
        return status;
    }

    public void setStorageEncryption(ComponentName who, boolean encrypt) {
        EmailLogger.debug(LOG_TAG, "setStorageEncryption: encrypt=" + encrypt);
        mDPM.setStorageEncryption(who, encrypt);
    }

    /**
     * @param who Admin component
     * @param disabled Input disable value
     */
    public void setCameraDisabled(ComponentName who, boolean disabled) {
        EmailLogger.debug(LOG_TAG, "setCameraDisabled: disabled=" + disabled);
        mDPM.setCameraDisabled(who, disabled);
    }

    /**
     * @param who Admin component
     */
    public boolean getCameraDisabled(ComponentName who) {
        boolean disabled = mDPM.getCameraDisabled(who);
        EmailLogger.debug(LOG_TAG, "getCameraDisabled: disabled=" + disabled);
        return disabled;
    }

    public void removeActiveAdmin(ComponentName who) {
        EmailLogger.debug(LOG_TAG, "removeActiveAdmin");
        // Removal goes through the helper only; the platform manager is not called here.
        mMotDPM.removeActiveAdmin(who);
    }

    public void setAllowPolicies(ComponentName who, int policy, boolean enabled) {
        EmailLogger.debug(LOG_TAG, "setAllowPolicies: policy=" + policy + " enabled=" + enabled);
        // Per-policy allow flags live in the helper and read back through isPolicyAllowed.
        mMotDPM.setAllowPolicies(who, policy, enabled);
    }

    public boolean isPolicyAllowed(ComponentName who, int policy) {
        return mMotDPM.isPolicyAllowed(who, policy);
    }

    public String getRecoveryPassword(ComponentName who) {
        String pwd = mMotDPM.getRecoveryPassword(who);
        // Logs only whether a recovery password exists, never its value.
        EmailLogger.debug(LOG_TAG, "getRecoveryPassword: pwd " + (pwd == null ? "null" : "present"));
        return pwd;
    }

    public void setPasswordRecoveryEnabled(ComponentName who, boolean enabled) {
        EmailLogger.debug(LOG_TAG, "setPasswordRecoveryEnabled: enabled=" + enabled);
        mMotDPM.setPasswordRecoveryEnabled(who, enabled);
    }

    public boolean isPasswordRecoveryEnabled(ComponentName who) {
        boolean enabled = mMotDPM.isPasswordRecoveryEnabled(who);
        EmailLogger.debug(LOG_TAG, "isPasswordRecoveryEnabled=" + enabled);
        return enabled;
    }

    public void setManualDataSyncinRoaming(ComponentName who, boolean enabled) {
        EmailLogger.debug(LOG_TAG, "setManualDataSyncinRoaming: enabled=" + enabled);
        mMotDPM.setManualDataSyncinRoaming(who, enabled);
    }

    public boolean getManualDataSyncinRoaming(ComponentName who) {
        boolean enabled = mMotDPM.getManualDataSyncinRoaming(who);
        EmailLogger.debug(LOG_TAG, "getManualDataSyncinRoaming: enabled=" + enabled);
        return enabled;
    }

    public void setExternalStorageEncryption(ComponentName who, boolean enabled) {
        EmailLogger.debug(LOG_TAG, "setExternalStorageEncryption: enabled=" + enabled);
        // A result of -1 is the only failure checked; any other value counts as success. The
        // exception is unchecked, so nothing forces callers to handle it.
        if (mMotDPM.setExternalStorageEncryption(who, enabled) == -1) {
            EmailLogger.debug(LOG_TAG, "setExternalStorageEncryption failed");
            throw new RuntimeException("setExternalStorageEncryption failed");
        }
    }

    public boolean getExternalStorageEncryption(ComponentName who) {
        boolean isRequired = mMotDPM.getExternalStorageEncryption(who);
        EmailLogger.debug(LOG_TAG, "getExternalStorageEncryption=" + isRequired);
        return isRequired;
    }

    public int getExternalStorageEncryptionStatus() {
        // Helper-side status; the internal storage status comes from getStorageEncryptionStatus on
        // the platform manager.
        int status = mMotDPM.getExternalStorageEncryptionStatus();
        EmailLogger.debug(LOG_TAG, "getExternalStorageEncryptionStatus: status=" + status);
        return status;
    }

    public void setPasswordMinimumComplexity(ComponentName who, int complexity) {
        EmailLogger.debug(LOG_TAG, "setPasswordMinimumComplexity: complexity=" + complexity);
        // Complexity goes to the helper, while quality and minimum length go to the platform
        // manager, so the two are set independently.
        mMotDPM.setPasswordMinimumComplexity(who, complexity);
    }

    public int getPasswordMinimumComplexity(ComponentName who) {
        int complexity = mMotDPM.getPasswordMinimumComplexity(who);
        EmailLogger.debug(LOG_TAG, "getPasswordMinimumComplexity: complexity=" + complexity);
        return complexity;
    }

    public boolean isPolicySupported(int policyID) {
        // Answered by the helper alone.
        return mMotDPM.isPolicySupported(policyID);
    }

    public void deviceAdminDisabled() {
        // Notifies the helper only; nothing changes on the platform manager.
        mMotDPM.deviceAdminDisabled();
    }

}
