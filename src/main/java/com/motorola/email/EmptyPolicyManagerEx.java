/*
 * Implements the DevicePolicyManagerEx interface without enforcing any policy. The class holds no
 * fields, so setters keep nothing and getters return fixed values: false, zero, an empty string,
 * or true for the password-sufficiency check. Calls never affect each other, and their order does
 * not matter. The one exception is setPasswordMinimumNumeric, which forwards to the superclass.
 */
package com.motorola.email;

import android.content.ComponentName;

/**
 * Empty class for policy manager, Motorola mail doesn't have special policy.
 *
 */
public class EmptyPolicyManagerEx extends DevicePolicyManagerEx {

    /**
     * Returns false for every component, including null, so callers that gate policy work on an
     * active admin see none.
     */
    @Override
    public boolean isAdminActive(ComponentName who) {
        return false;
    }

    @Override
    public boolean hasGrantedPolicy(ComponentName admin, int usesPolicy) {
        return false;
    }

    @Override
    public void setPasswordQuality(ComponentName admin, int quality) {
    }

    /**
     * No quality is stored, so after setPasswordQuality(admin, 5) this still returns 0; the other
     * getters behave the same way.
     */
    @Override
    public int getPasswordQuality(ComponentName admin) {
        return 0;
    }

    @Override
    public void setPasswordMinimumLength(ComponentName admin, int length) {
    }

    @Override
    public int getPasswordMinimumLength(ComponentName admin) {
        return 0;
    }

    /**
     * This is the only setter that delegates to DevicePolicyManagerEx, so its effect is whatever
     * that implementation does.
     */
    @Override
    public void setPasswordMinimumNumeric(ComponentName admin,
            int length) {
        super.setPasswordMinimumNumeric(admin, length);
    }

    @Override
    public void setPasswordMinimumSymbols(ComponentName admin, int length) {
    }

    @Override
    public void setPasswordMinimumNonLetter(ComponentName admin,
            int length) {
    }

    @Override
    public int getPasswordMinimumNonLetter(ComponentName admin) {
        return 0;
    }

    @Override
    public void setPasswordHistoryLength(ComponentName admin, int length) {
    }

    @Override
    public int getPasswordHistoryLength(ComponentName admin) {
        return 0;
    }

    @Override
    public void setPasswordExpirationTimeout(ComponentName admin, long timeout) {
    }

    @Override
    public long getPasswordExpirationTimeout(ComponentName admin) {
        return 0;
    }

    @Override
    public boolean isPasswordExpired(ComponentName admin) {
        return false;
    }

    /**
     * Returns true unconditionally, so any password check passes even though no rules are stored.
     */
    @Override
    public boolean isActivePasswordSufficient() {
        return true;
    }

    @Override
    public void enforcePasswordSet() {
    }

    @Override
    public void setMaximumFailedPasswordsForWipe(ComponentName admin, int num) {
    }

    @Override
    public void setMaximumTimeToLock(ComponentName admin, long timeMs) {
    }

    @Override
    public long getMaximumTimeToLock(ComponentName admin) {
        return 0;
    }

    /**
     * The flags are ignored and nothing is wiped.
     */
    @Override
    public void wipeData(int flags) {
    }

    @Override
    public int getStorageEncryptionStatus() {
        return 0;
    }

    @Override
    public void setStorageEncryption(ComponentName admin,
            boolean encrypt) {
    }

    @Override
    public void setCameraDisabled(ComponentName admin, boolean disabled) {
    }

    @Override
    public boolean getCameraDisabled(ComponentName admin) {
        return false;
    }

    @Override
    public void removeActiveAdmin(ComponentName who) {
    }

    @Override
    public void setAllowPolicies(ComponentName who,
            int policyIdentifier, boolean allowed) {
    }

    /**
     * Returns false for every policy identifier, even after setAllowPolicies(who, id, true),
     * because that setter discards its input.
     */
    @Override
    public boolean isPolicyAllowed(ComponentName who,
            int policyIdentifier) {
        return false;
    }

    /**
     * Returns an empty string rather than null, so callers receive a non-null value.
     */
    @Override
    public String getRecoveryPassword(ComponentName who) {
        return "";
    }

    @Override
    public void setPasswordRecoveryEnabled(ComponentName who,
            boolean enabled) {
    }

    @Override
    public boolean isPasswordRecoveryEnabled(ComponentName who) {
        return false;
    }

    @Override
    public void setManualDataSyncinRoaming(ComponentName who, boolean enabled) {
    }

    @Override
    public boolean getManualDataSyncinRoaming(ComponentName who) {
        return false;
    }

    @Override
    public void setStorageCardEncryptionRequired(ComponentName who,
            boolean enabled) {
    }

    @Override
    public boolean isStorageCardEncryptionRequired(ComponentName who) {
        return false;
    }

    /**
     * Returns 0 whatever was passed to setStorageCardEncryptionRequired, since no requirement is
     * recorded.
     */
    @Override
    public int getStorageCardEncryptionStatus() {
        return 0;
    }

}
