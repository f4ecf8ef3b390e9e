package com.motorola.email.mmi.epm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Wrapper around the MOT2 Enterprise Mobility Management functions
 *
 */
public class MotDPMHelperImpl2 extends MotDPMHelper {
    /**
     * Every EPM call below goes through reflection on sClass, so this class loads and runs without
     * the EPM classes on the classpath. Each call logs failures under this tag and returns a fixed
     * default instead of throwing; wipeData then wipes through the platform DevicePolicyManager.
     */
    private static final String LOG_TAG = "Email/MMI/MotDPMHelper";

    // EPM classes will only be defined on platforms that have EPM support enabled
    private static Class<?> sClass;

    // Whether we have actually loaded the necessary libraries
    static final boolean DEPENDENCIES_OK;

    static {
        // Tolerate not having the EPM classes in the classpath
        boolean result = false;
        try {
            // Catching Throwable, and not only ClassNotFoundException, also absorbs linkage errors
            // raised while loading the class. If loading fails, sClass stays null.
            sClass = Class.forName("com.motorola.motepm.MotDevicePolicyManager");
            result = true;
        } catch (Throwable t) {
        }
        // Assigned once, after the try, because a static final field must be definitely assigned
        // exactly once.
        DEPENDENCIES_OK = result;
    }

    private Context mContext;
    private Object mMotDevicePolicyManager;
    private DevicePolicyManager mDPM;
    private EmailDPM mEmailDPM;

    public MotDPMHelperImpl2(final Context context) {
        // The application context is kept so the helper does not hold on to a shorter-lived caller
        // context.
        mContext = context.getApplicationContext();
        // getSystemService returns null for a service name the platform does not know. Any
        // reflective invoke on that null target then throws, is caught, and yields the method's
        // default.
        mMotDevicePolicyManager = mContext.getSystemService("mot_device_policy");
        mDPM = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mEmailDPM = EmailDPM.getInstance(mContext);
    }

    /**
     * Remove an active device admin and deactivate.
     * @param mAdminName ComponentName of admin which is to be removed.
     */
    @Override
    public void removeActiveAdmin(ComponentName mAdminName) {
        try {
            // When sClass is null, getMethod throws NullPointerException, and the catch absorbs
            // it. The same holds for every reflective call in this class. Failures are only
            // logged, so a caller cannot tell a failed removal from a successful one.
            Method removeActiveAdmin = sClass.getMethod("removeActiveAdmin",
                new Class[] {ComponentName.class});
            removeActiveAdmin.invoke(this.mMotDevicePolicyManager, mAdminName);
        } catch (Exception e) {
            Log.e(LOG_TAG, "removeActiveAdmin", e);
            e.printStackTrace();
        }
    }

    /**
      * Find out if admin is active.
      * @param mAdminName ComponentName of admin for which active state is asked.
      */
     @Override
     public boolean isAdminActive(ComponentName mAdminName) {
         try {
             Method isAdminActive = sClass.getMethod("isAdminActive",
                 new Class[] {ComponentName.class});
             // If invoke returns null, the unboxing cast throws and is caught, so the method falls
             // back to false.
             boolean retValue = (Boolean)isAdminActive.invoke(this.mMotDevicePolicyManager,
                 mAdminName);
             return retValue;
         } catch (Exception e) {
             Log.e(LOG_TAG, "isAdminActive", e);
             e.printStackTrace();
         }
         return false;
     }

    /**
     * Check for granted policy
     * @param policy Policy identifier
     * @return true if Policy was granted
     */
    @Override
    public boolean hasGrantedPolicy(ComponentName admin,int policy) {
        //See if it's a policy that we're supposed to check our own table for
        switch (policy) {
            // Policies 108 and 109 count as granted outright when isPolicySupportedOnlyByEmailDPM
            // says so. Otherwise they fall through to the EPM query like any other value.
            case 108:
            case 109:
                if (isPolicySupportedOnlyByEmailDPM(policy)) {
                    return true;
                }
            default:
                break;
        }

        // False is the answer whenever the reflective call fails.
        boolean retValue = false;
        try {
            Method hasGrantedPolicy = sClass.getMethod("hasGrantedPolicy",
                new Class[] {ComponentName.class, int.class});
            retValue = (Boolean)hasGrantedPolicy.invoke(this.mMotDevicePolicyManager,
                   admin, policy);
        } catch (Exception e) {
            Log.e(LOG_TAG, "hasGrantedPolicy", e);
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Enforce Password set
     * @param passwordSet Applying this policy flag to enforce password.
     * @return true, if setting the policy was successful, false if it failed.
     */
    @Override
    public boolean enforcePasswordSet(final boolean passwordSet) {
        // Reports only whether the reflective call threw. The EPM method's own return value, if
        // any, is not read.
        boolean retValue = true;
        try {
            Method enforcePasswordSet = sClass.getMethod("enforcePasswordSet",
                 new Class[] {boolean.class});
            enforcePasswordSet.invoke(this.mMotDevicePolicyManager, passwordSet);
        } catch (Exception e) {
            Log.e(LOG_TAG, "enforcePasswordSet", e);
            e.printStackTrace();
            retValue = false;
        }
        return retValue;
    }

    /**
     * Set password minimum complexity
     * @param complexityValue Specifies the complexity value for the password
     * @return the result code of the platform call, or 0 if the call failed
     */
    @Override
    public int setPasswordMinimumComplexity(ComponentName mAdminName, final int complexityValue) {
        // 0 doubles as the failure value, so a genuine result code of 0 cannot be told apart from
        // a failed call.
        int retValue = 0;
        try {
            Method setPasswordMinimumComplexity = sClass.getMethod(
                    "setPasswordMinimumComplexity",
                 new Class[] {ComponentName.class, int.class});
            retValue = (Integer)setPasswordMinimumComplexity
                      .invoke(this.mMotDevicePolicyManager, mAdminName, complexityValue);
        } catch (Exception e) {
            Log.e(LOG_TAG, "setPasswordMinimumComplexity", e);
            e.printStackTrace();
        }
        return retValue;
    }
    /**
     * Get password minimum complexity
     * To the admin the complexity value of password should be checked
     * @return complexity value for the password
     */
    @Override
    public int getPasswordMinimumComplexity(ComponentName mAdminName) {
        // 0 is returned both when the EPM reports 0 and when the lookup fails.
        int retValue = 0;
        try {
            Method getPasswordMinimumComplexity = sClass.getMethod(
                    "getPasswordMinimumComplexity",
                 new Class[] {ComponentName.class});
            retValue = (Integer)getPasswordMinimumComplexity
                      .invoke(this.mMotDevicePolicyManager, mAdminName);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getPasswordMinimumComplexity", e);
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Get is active password sufficient
     * To the admin the sufficiency of active password should be checked
     * @return true, password sufficient
     *         false, password is not sufficient.
     */
    @Override
    public boolean isActivePasswordSufficient() {
        // A failed lookup reports the password as insufficient.
        boolean retValue = false;
        try {
            Method isActivePasswordSufficient = sClass.getMethod(
                    "isActivePasswordSufficient",
                 new Class[] {});
            retValue = (Boolean)isActivePasswordSufficient
                      .invoke(this.mMotDevicePolicyManager);
        } catch (Exception e) {
            Log.e(LOG_TAG, "isActivePasswordSufficient", e);
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Enables or disables saving of the recovery password of the device PIN/PASSWORD,
     * which can then be retrieved using getRecoveryPassword().
     * @return int
     */
    @Override
    public int setPasswordRecoveryEnabled(ComponentName mAdminName, final boolean enabled) {
        int retValue = 0;
        try {
            Method setPasswordRecoveryEnabled = sClass.getMethod("setPasswordRecoveryEnabled",
                 new Class[] {ComponentName.class, boolean.class});
            retValue = (Integer)setPasswordRecoveryEnabled
                      .invoke(this.mMotDevicePolicyManager, mAdminName, enabled);
        } catch (Exception e) {
            Log.e(LOG_TAG, "setPasswordRecoveryEnabled", e);
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Return whether recover password save of device PIN/PASSWORD is enabled or not.
     * @return enabled
     */
    @Override
    public boolean isPasswordRecoveryEnabled(ComponentName mAdminName) {
        boolean retValue = false;
        try {
            Method  isPasswordRecoveryEnabled = sClass.getMethod("isPasswordRecoveryEnabled",
                    new Class[] {ComponentName.class});
            retValue = (Boolean)isPasswordRecoveryEnabled
                      .invoke(this.mMotDevicePolicyManager, mAdminName);
        } catch (Exception e) {
            Log.e(LOG_TAG, "isPasswordRecoveryEnabled", e);
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Sets the password expiration timeout through the platform DevicePolicyManager.
     *
     * @return 0
     */
    @Override
    public int setPasswordExpirationTimeout(ComponentName mAdminName, final long timeout) {
        // This uses the platform manager directly, so it works even when the EPM class is absent.
        // The result is always 0, and any exception from the platform reaches the caller.
        mDPM.setPasswordExpirationTimeout(mAdminName, timeout);
        return 0;
    }

    /**
     * Retrieve timeout that you set using
     * setPasswordExpirationTimeout function.
     * @return timeout database value
     */
    @Override
    public long getPasswordExpirationTimeout(ComponentName admin) {
        // Unlike the EPM getters, exceptions here are not caught.
        return mDPM.getPasswordExpirationTimeout(admin);
    }

    /**
     * Getter for finding password status.
     * @return true if the password expiration date has passed
     */
    @Override
    public boolean isPasswordExpired(ComponentName admin) {
        // Expired only when an expiration time is set (non-zero) and is strictly before now. For
        // example, an expiration 5000 ms before now gives -5000, which is true, while an expiration
        // equal to now gives 0, which is false.
        long expirationDate = mDPM.getPasswordExpiration(admin);
        return (expirationDate != 0 && expirationDate - System.currentTimeMillis() < 0);
    }

    /**
     * When setPasswordRecoveryEnabled is enabled, recovery password
     * of device PIN/PASSWORD in encrypted format.
     * It can be used to recover a lost password in case of device encryption
     * @return the recovery password, or "Unsupported" if the call failed
     */
    @Override
    public String getRecoveryPassword(ComponentName mAdminName) {
        // Returned unchanged only when the call throws. A null from the EPM method comes back as
        // null.
        String retValue = "Unsupported";
        try {
            Method getRecoveryPassword = sClass.getMethod("getRecoveryPassword",
                    new Class[] {ComponentName.class});
            retValue = (String)getRecoveryPassword
                      .invoke(this.mMotDevicePolicyManager, mAdminName);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getRecoveryPassword", e);
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Set whether external storage is encrypted or not.
     * @return int
     */
    @Override
    public int setExternalStorageEncryption(ComponentName mAdminName, final boolean enabled) {
        int retValue = 0;
        try {
            Method setExternalStorageEncryption = sClass.getMethod("setExternalStorageEncryption",
                    new Class[] {ComponentName.class, boolean.class});
            retValue = (Integer)setExternalStorageEncryption
                      .invoke(this.mMotDevicePolicyManager, mAdminName, enabled);
        } catch (Exception e) {
            Log.e(LOG_TAG, "setExternalStorageEncryption", e);
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * return whether external storage is encrypted or not.
     * @return enabled
     */
    @Override
    public boolean getExternalStorageEncryption(ComponentName mAdminName) {
        boolean retValue = false;
        try {
            Method getExternalStorageEncryption = sClass.getMethod("getExternalStorageEncryption", new Class[] {ComponentName.class});
            retValue = (Boolean)getExternalStorageEncryption
                      .invoke(this.mMotDevicePolicyManager, mAdminName);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getExternalStorageEncryption", e);
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Set whether data sync while roaming is manual or not.
     * @return int
     */
    @Override
    public int setManualDataSyncinRoaming(ComponentName mAdminName, final boolean enabled) {
        int retValue = 0;
        try {
            Method setManualDataSyncinRoaming = sClass.getMethod("setManualDataSyncinRoaming",
                    new Class[] {ComponentName.class, boolean.class});
            retValue = (Integer)setManualDataSyncinRoaming
                      .invoke(this.mMotDevicePolicyManager, mAdminName, enabled);
        } catch (Exception e) {
            Log.e(LOG_TAG, "setManualDataSyncinRoaming", e);
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * return whether data sync while roaming is manual or not
     * @return enabled
     */
    @Override
    public boolean getManualDataSyncinRoaming(ComponentName mAdminName) {
        boolean retValue = false;
        try {
            Method getManualDataSyncinRoaming = sClass.getMethod("getManualDataSyncinRoaming",
                    new Class[] {ComponentName.class});
            retValue = (Boolean)getManualDataSyncinRoaming
                      .invoke(this.mMotDevicePolicyManager, mAdminName);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getManualDataSyncinRoaming", e);
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Sets whether the given policy type is allowed. POP/IMAP and consumer email
     * are kept in the email DPM when only it supports them.
     * @return the result code of the call, or 0 if it failed.
     */
    @Override
    public int setAllowPolicies(final ComponentName mAdminName,
                    final int policyType, final boolean allow) {
        int retValue = 0;
        switch(policyType) {
            case 10:
                // Policy type 10 is checked against 109 and stored as the consumer-email flag in
                // EmailDPM. The early return of 0 skips the EPM call entirely.
                if (isPolicySupportedOnlyByEmailDPM(109)) {
                    mEmailDPM.setConsumerEmailAllowed(allow);
                    return 0;
                }
                break;

            // Likewise, type 8 pairs with the 108 check and the POP/IMAP flag. When either check
            // fails, the type falls through to the EPM call below.
            case 8:
                if (isPolicySupportedOnlyByEmailDPM(108)) {
                    mEmailDPM.setPopImapAllowed(allow);
                    return 0;
                }
                break;
        }

        try {
            Method setAllowPolicies = sClass.getMethod("setAllowPolicies",
                    new Class[] {ComponentName.class, int.class, boolean.class});
            retValue = (Integer)setAllowPolicies
                      .invoke(this.mMotDevicePolicyManager, mAdminName, policyType, allow);
        } catch (Exception e) {
            Log.e(LOG_TAG, "setAllowPolicies", e);
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Return true if admin and database policy allow it
     * @return true, if the policy is allowed (also if the check failed).
     */
    @Override
    public boolean isPolicyAllowed(final ComponentName mAdminName, final int policyType) {
        // The same type-to-policy pairing as in setAllowPolicies, so the read comes from the same
        // store the write went to.
        switch (policyType) {
            case 10:
                if (isPolicySupportedOnlyByEmailDPM(109)) {
                    return mEmailDPM.isConsumerEmailAllowed();
                }
                break;

            case 8:
                if (isPolicySupportedOnlyByEmailDPM(108)) {
                    return mEmailDPM.isPopImapAllowed();
                }
                break;
        }

        // Defaults to true, so a failed or unavailable EPM lookup reports the policy as allowed.
        boolean retValue = true;
        try {
            Method isPolicyAllowed = sClass.getMethod("isPolicyAllowed",
                    new Class[] {ComponentName.class, int.class});
            retValue = (Boolean)isPolicyAllowed
                      .invoke(this.mMotDevicePolicyManager, mAdminName, policyType);
        } catch (Exception e) {
            Log.e(LOG_TAG, "isPolicyAllowed", e);
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Returns null when the EPM class or service is missing or the call fails.
     */
    @Override
    public DevicePolicyManager getDevicePolicyManager() {
        DevicePolicyManager retValue = null;
        try {
            Method getDevicePolicyManager = sClass.getMethod("getDevicePolicyManager",
                    new Class[] {});
            retValue = (DevicePolicyManager)getDevicePolicyManager
                      .invoke(this.mMotDevicePolicyManager);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getDevicePolicyManager", e);
            e.printStackTrace();
        }
        return retValue;
    }

    /**
         * Wipe data resets the device to factory state.
         */
    @Override
    public void wipeData(boolean wipeExternal, boolean wipeInternal) {
        try {
            // When the EPM call fails, the wipe falls back to the platform DevicePolicyManager.
            Method wipeData = sClass.getMethod("wipeData",
                    new Class[] {boolean.class, boolean.class});
            wipeData.invoke(this.mMotDevicePolicyManager, wipeExternal, wipeInternal);
        } catch (Exception e) {
            Log.e(LOG_TAG, "wipeData", e);
            e.printStackTrace();
            mDPM.wipeData(wipeExternal ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0);
        }
    }

    /**
     * This function will returns the Encryption status
     * @return int
     */
    @Override
    public int getExternalStorageEncryptionStatus() {
        int retValue = 0;
        try {
            Method getExternalStorageEncryptionStatus = sClass.getMethod(
                    "getExternalStorageEncryptionStatus",
                    new Class[] {});
            retValue = (Integer)getExternalStorageEncryptionStatus
                      .invoke(this.mMotDevicePolicyManager);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getExternalStorageEncryptionStatus", e);
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Check for admin
     * @param usesPolicy policy to be checked
     * @return true, if policy is supported from this admin.
     * false, if the policy is not supported from this admin.
     */
    @Override
    protected boolean isPolicySupportedByMotDPM(final int usesPolicy) {
        boolean retValue = false;
        try {
            // The EPM method is named isPolicySupported. False comes back when the class is
            // missing or the call fails.
            Method isPolicySupported = sClass.getMethod("isPolicySupported",
                new Class[] {int.class});
            retValue = (Boolean)isPolicySupported
                      .invoke(this.mMotDevicePolicyManager, usesPolicy);
        } catch (Exception e) {
            Log.e(LOG_TAG, "isPolicySupported", e);
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Checks if the specified policy is supported by {@link EmailDPM}
     */
    @Override
    protected boolean isPolicySupportedByEmailDPM(final int usesPolicy) {
        // Unlike the EPM check, this needs no reflection and works without the EPM classes.
        return mEmailDPM.isPolicySupported(usesPolicy);
    }

    @Override
    public Intent getAddAdminIntent(final ComponentName adminComponent, final String explanation) {
        // The intent is only built here, not started. The caller decides how to launch it.
        final Intent intent = new Intent("com.motorola.app.action.ADD_DEVICE_ADMIN");
        intent.putExtra("com.motorola.app.extra.DEVICE_ADMIN", adminComponent);
        intent.putExtra("com.motorola.app.extra.ADD_EXPLANATION", explanation);
        return intent;
    }

    /**
     * Allows calling to clear any left over policies from before the EMail DPM
     * app was deactivated.
     */
    @Override
    public void deviceAdminDisabled() {
        // Only the policies held in EmailDPM are cleared. Nothing is sent to the EPM manager.
        mEmailDPM.clearAllEmailPolicies();
    }
}
