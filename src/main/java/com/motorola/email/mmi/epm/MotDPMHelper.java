/*
 * Declares the device policy operations the email code calls and picks one implementation per
 * process: MotDPMHelperImpl if its dependencies load, otherwise MotDPMHelperImpl2, otherwise
 * MotDPMHelperDummy. The result is cached in a static field, so later calls return the same object
 * whatever context they pass. Policy support is answered by combining two abstract checks that
 * subclasses supply.
 */
package com.motorola.email.mmi.epm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class MotDPMHelper {
    private static final String TAG = "Email/MMI/MotDPMHelper";

    /**
     * Set on the first getInstance call and never reset afterwards.
     */
    private static MotDPMHelper sInstance;

    public static MotDPMHelper getInstance(final Context context) {
        if (sInstance != null) {
            return sInstance;
        }
        // Order matters: the first implementation whose DEPENDENCIES_OK is true wins, and the
        // debug log names the one chosen.
        if (MotDPMHelperImpl.DEPENDENCIES_OK) {
            sInstance = new MotDPMHelperImpl(context);
            Log.d(TAG, "MotDPMHelperImpl");
        } else if (MotDPMHelperImpl2.DEPENDENCIES_OK) {
            sInstance = new MotDPMHelperImpl2(context);
            Log.d(TAG, "MotDPMHelperImpl2");
        } else {
            sInstance = new MotDPMHelperDummy(context);
            Log.d(TAG, "MotDPMHelperDummy");
        }
        return sInstance;
    }

    public boolean isPolicySupported(int policyIdentifier) {
        boolean isSuppored = false;
        // Because || short-circuits, the email-side check runs only when the first check returns
        // false; a policy accepted by either check gives true.
        isSuppored = isPolicySupportedByMotDPM(policyIdentifier)
                || isPolicySupportedByEmailDPM(policyIdentifier);
        return isSuppored;
    }


    protected boolean isPolicySupportedOnlyByEmailDPM(int policy) {
        // True only when the first check rejects the policy and the email-side check accepts it; a
        // policy accepted by both returns false here.
        return (!isPolicySupportedByMotDPM(policy) && isPolicySupportedByEmailDPM(policy));
    }

    protected abstract boolean isPolicySupportedByEmailDPM(int policy);

    protected abstract boolean isPolicySupportedByMotDPM(int policy);

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void deviceAdminDisabled() {}

    public abstract boolean enforcePasswordSet(boolean refuseIfNotSet);

    public abstract DevicePolicyManager getDevicePolicyManager();

    public abstract boolean getExternalStorageEncryption(ComponentName admin);

    public abstract int getExternalStorageEncryptionStatus();

    public abstract long getPasswordExpirationTimeout(ComponentName admin);

    public abstract int getPasswordMinimumComplexity(ComponentName admin);

    public abstract String getRecoveryPassword(ComponentName admin);

    public abstract boolean hasGrantedPolicy(ComponentName admin, int policyIdentifier);

    public abstract boolean isActivePasswordSufficient();

    public abstract boolean isAdminActive(ComponentName who);

    public abstract boolean isPasswordExpired(ComponentName admin);

    public abstract boolean isPasswordRecoveryEnabled(ComponentName admin);

    public abstract boolean isPolicyAllowed(ComponentName admin, int policyIdentifier);

    public abstract void removeActiveAdmin(ComponentName who);

    public abstract int setAllowPolicies(ComponentName admin, int policyIdentifier, boolean value);

    public abstract int setExternalStorageEncryption(ComponentName admin, boolean enable);

    public abstract int setPasswordExpirationTimeout(ComponentName admin, long expiryMs);

    public abstract int setPasswordMinimumComplexity(ComponentName admin, int minComplexity);

    public abstract int setPasswordRecoveryEnabled(ComponentName admin, boolean enable);

    public abstract void wipeData(boolean externalData, boolean emergency);

    public abstract Intent getAddAdminIntent(ComponentName who, String title);

    /**
     * Set the manual data sync in roaming policy.
     */
    public abstract int setManualDataSyncinRoaming(ComponentName admin, boolean enable);

    /**
     * Get the manual data sync in roaming policy.
     */
    public abstract boolean getManualDataSyncinRoaming(ComponentName admin);
}
