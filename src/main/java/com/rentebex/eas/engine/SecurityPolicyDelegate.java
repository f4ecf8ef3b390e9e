/*
 * Static pass-throughs that let the sync engine check and apply server security policies. Policy
 * state and policy notices go to the app's SecurityPolicy singleton. Encryption support, wipe and
 * the account hold flag are handled here against the device policy manager and the account row.
 * Nothing is cached: each call fetches the singletons from the given context.
 */
package com.rentebex.eas.engine;

import android.app.admin.DevicePolicyManager;
import android.content.ContentValues;
import android.content.Context;

import com.android.email.SecurityPolicy;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;
import com.motorola.email.DevicePolicyManagerEx;

/**
 * The engine's way to the app's SecurityPolicy: whether the device meets a server policy,
 * which rules it can't enforce, holds and remote wipe.
 */
public class SecurityPolicyDelegate {

    public static boolean isActive(Context context, Policy policy) {
        // The engine's Policy is converted with fromSuper to the subclass that the app's
        // SecurityPolicy expects before the check.
        return SecurityPolicy.getInstance(context).isActive(
                com.motorola.emailcommon.provider.Policy.fromSuper(policy));
    }

    public static void policiesRequired(Context context, long accountId) {
        SecurityPolicy.getInstance(context).policiesRequired(accountId);
    }

    public static void policiesUpdated(Context context, long accountId) {
        SecurityPolicy.getInstance(context).policiesUpdated(accountId);
    }

    /** True when the device can enforce every rule of the policy. */
    public static boolean isSupported(Context context, Policy policy) {
        DevicePolicyManagerEx dpm = DevicePolicyManagerEx.getInstance(context);
        // False only when the policy demands internal or external storage encryption and the
        // device reports that kind as unsupported; a policy without encryption rules always
        // passes.
        return !(policy.mRequireEncryption && dpm.getStorageEncryptionStatus()
                == DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED)
                && !(policy.mRequireEncryptionExternal && dpm.getExternalStorageEncryptionStatus()
                == DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED);
    }

    /** The policy without the rules the device can't enforce. */
    public static Policy clearUnsupportedPolicies(Context context, Policy policy) {
        // Mutates and returns the same Policy object, so the caller's copy itself loses the
        // encryption rules the device can't meet.
        DevicePolicyManagerEx dpm = DevicePolicyManagerEx.getInstance(context);
        if (dpm.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED) {
            policy.mRequireEncryption = false;
        }
        if (dpm.getExternalStorageEncryptionStatus()
                == DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED) {
            policy.mRequireEncryptionExternal = false;
        }
        return policy;
    }

    public static void remoteWipe(Context context) {
        DevicePolicyManagerEx.getInstance(context).wipeData(0);
    }

    public static void setAccountHoldFlag(Context context, Account account, boolean hold) {
        if (hold) {
            account.mFlags |= Account.FLAGS_SECURITY_HOLD;
        } else {
            account.mFlags &= ~Account.FLAGS_SECURITY_HOLD;
        }
        // The hold bit is changed on the in-memory account first, then only the flags column is
        // written back, leaving the row's other columns untouched.
        ContentValues cv = new ContentValues();
        cv.put("flags", account.mFlags);
        account.update(context, cv);
    }
}
