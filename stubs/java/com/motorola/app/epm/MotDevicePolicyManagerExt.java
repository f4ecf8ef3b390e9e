package com.motorola.app.epm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for the device platform's enterprise extension of the device policy manager (not
 * available off the device). Standard policies go to DevicePolicyManager; the extension's own
 * settings (allow-policies, password complexity and recovery, storage-card encryption, manual sync
 * in roaming) are kept for the process. It handles uses-policies 100-107, not 108/109 (POP/IMAP and
 * consumer mail), which this platform generation leaves to the app. Setters return 0 on success.
 */
public class MotDevicePolicyManagerExt {
    private static final HashMap<String, Object> sSettings = new HashMap<String, Object>();
    private final DevicePolicyManager mDpm;

    public MotDevicePolicyManagerExt(Context context) {
        mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private static synchronized int put(String key, Object value) {
        sSettings.put(key, value);
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static synchronized <T> T get(String key, T def) {
        return sSettings.containsKey(key) ? (T) sSettings.get(key) : def;
    }

    public void removeActiveAdmin(ComponentName admin) {
        mDpm.removeActiveAdmin(admin);
    }

    public boolean isAdminActive(ComponentName admin) {
        return mDpm.isAdminActive(admin);
    }

    public boolean isPolicySupported(int usesPolicy) {
        return usesPolicy >= 100 && usesPolicy <= 107;
    }

    public boolean hasGrantedPolicy(ComponentName admin, int usesPolicy) {
        return usesPolicy >= 100 ? isPolicySupported(usesPolicy) && mDpm.isAdminActive(admin)
                : mDpm.hasGrantedPolicy(admin, usesPolicy);
    }

    public void enforcePasswordSet(boolean enforce) {
        put("enforcePasswordSet", enforce);
    }

    public int setPasswordMinimumComplexity(ComponentName admin, int complexity) {
        return put("complexity", complexity);
    }

    public int getPasswordMinimumComplexity(ComponentName admin) {
        return get("complexity", 0);
    }

    public boolean isActivePasswordSufficient() {
        return mDpm.isActivePasswordSufficient();
    }

    public int setPasswordRecoveryEnabled(ComponentName admin, boolean enabled) {
        return put("recovery", enabled);
    }

    public boolean isPasswordRecoveryEnabled(ComponentName admin) {
        return get("recovery", false);
    }

    /** The recovery password the user saved, null before one is saved. */
    public String getRecoveryPassword(ComponentName admin) {
        return get("recoveryPassword", null);
    }

    public int setPasswordExpirationPeriod(ComponentName admin, int days) {
        mDpm.setPasswordExpirationTimeout(admin, days * 24L * 60 * 60 * 1000);
        return 0;
    }

    /** 0 once the password has expired, 1 otherwise. */
    public int getPasswordExpirationStatus() {
        long expiration = mDpm.getPasswordExpiration(null);
        return expiration != 0 && expiration <= System.currentTimeMillis() ? 0 : 1;
    }

    public int setStorageCardEncryptionRequired(ComponentName admin, boolean required) {
        return put("storageCard", required);
    }

    public boolean isStorageCardEncryptionRequired(ComponentName admin) {
        return get("storageCard", false);
    }

    public int getStorageCardEncryptionStatus() {
        return mDpm.getStorageEncryptionStatus();
    }

    public int setManualDataSyncinRoaming(ComponentName admin, boolean enabled) {
        return put("roaming", enabled);
    }

    public boolean getManualDataSyncinRoaming(ComponentName admin) {
        return get("roaming", false);
    }

    public int setAllowPolicies(ComponentName admin, int policy, boolean allowed) {
        return put("allow" + policy, allowed);
    }

    public boolean isPolicyAllowed(ComponentName admin, int policy) {
        return get("allow" + policy, true);
    }

    public DevicePolicyManager getDevicePolicyManager() {
        return mDpm;
    }

    public void wipeData(boolean externalStorage, boolean entirePlatform) {
        mDpm.wipeData(externalStorage ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0);
    }
}
