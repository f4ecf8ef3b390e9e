/*
 * Keeps the SNC client's account settings in SharedPreferences: the app state, PIN and token with
 * their expiry strings, phone MDN, mail server hosts and ports, provisioning gateway, SMS
 * shortcode, SSL flag and several status flags. Every accessor goes through getSharedPreferences.
 * On its first call it checks whether a named file exists under a hard-coded shared_prefs
 * directory, and from then on it uses either that file or the context's default preferences. init
 * seeds absent keys with defaults, and the getters fall back to those same defaults, so reads give
 * the same results before init. Many getters cache their value in a static field on first read,
 * and the matching setters refresh that cache so later reads skip storage.
 */
package com.motorola.hux.sncclient.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * All members are static, so the chosen preferences file and every cached value are shared across
 * the whole process.
 */
public class SncAccountPrefs {

    //We can have two shared_prefs storage files. One com.motorola.motoemail_preferences
    //and second com.motorola.hux.sncclient_preferences. We need a way to decide which
    //file to use for application preferences.
    //Description of two options:
    public enum PrefOption {
        /**
         * prefsOption starts at INIT, and getSharedPreferences replaces it on its first call;
         * nothing in this class sets it back to INIT.
         */
        INIT,               // We don't know yet which file to use
        USE_SNC_PREFS,      // Use com.motorola.hux.sncclient_preferences
        USE_EMAIL_PREFS     // Use com.motorola.motoemail_preferences
    };

    /**
     * Stored under the app_state key as its toString name and parsed back with valueOf, so
     * renaming a constant makes values already stored fail with IllegalArgumentException.
     */
    public enum SncStates {
        NOT_VERIFIED, // The state where app is does not have PIN and MDN.
        PIN_RECEIVED, // Pin received and in storage but account not set up.
        GETPIN_PENDING, // Pin request was sent to SNC and Response is pending
        PIN_EXPIRED, // Pin has expired and needs to be regenerated.
        VERIFIED, // The state where the PIN verification succeeded but Account not setup.
        TOKEN_RECEIVED,    // Token received. Ready for account setup.
        TOKEN_EXPIRED,      // Token expired. this could also be called invalid Token.
        DEACTIVATED,
    };

    /**
     * Stored by name like SncStates; getSyncStatus returns SYNC_SUCCESS when nothing is stored.
     */
    public enum SncSyncStatus {
        SYNC_FAILURE,    // Sync was failure
        SYNC_SUCCESS     // Sync was succeeded.
    }

    /**
     * getUpgradeStatus returns UPGRADE_NOT_STARTED when the key is absent; setUpgradeStatus writes
     * with apply, so the disk write completes asynchronously.
     */
    public static enum SncUpgradeStatus {
        UPGRADE_NOT_STARTED,     // Upgrade not started
        UPGRADE_STARTED,         // Upgrade started but not completed
        UPGRADE_COMPLETED        // Upgrade completed successfully
    }

    /**
     * get401RetryStatus treats an absent key as NO_OP; like the other enums here, it is stored by
     * name.
     */
    public static enum SncRetryStatus {
        NO_OP,                  // 401 already processed or command not in process
        RETRY_ALLOWED,          // can retry 401
        RETRY_NOT_ALLOWED       // already retried the command
    }

    /**
     * Preference key names; changing one leaves values already stored under the old key
     * unreachable.
     */
    private static String PREF_KEY_PIN = "snc_pin";
    private static String PREF_KEY_PIN_EXPIRY_DATE = "pin_expiry_date";
    private static String PREF_KEY_TOKEN = "snc_token";
    private static String PREF_KEY_TOKEN_EXPIRY_DATE = "token_expiry_date";
    private static String PREF_KEY_APP_STATE = "app_state";
    private static String PREF_KEY_MDN = "phone_mdn";
    private static String PREF_KEY_SMTP_SERVER = "smtp_server";
    private static String PREF_KEY_SMTP_PORT = "smtp_port";
    private static String PREF_KEY_IMAP_SERVER = "imap_server";
    private static String PREF_KEY_IMAP_PORT = "imap_port";
    private static String PREF_KEY_PROVISIONING_GATEWAY = "provisioning_gateway";
    private static String PREF_KEY_SNC_SMS_SHORTCODE = "sms_shortcode";
    private static String PREF_KEY_SNC_SSO_SIGNUP_REQUEST = "sso_signup_request_pending";
    private static String PREF_KEY_UPGRADE_STATUS = "upgrade_status";
    private static String PREF_KEY_SNC_401_RETRY_STATE = "401_retry_state";
    private static String PREF_KEY_USE_SSL = "use_ssl";

    private static String PREF_KEY_SYNC_STATUS = "sync_status";

    /**
     * Each default is used twice: init writes it for an absent key, and the matching getter uses
     * it as its read fallback, so the two paths agree.
     */
    private static String DEFAULT_SMTP_SERVER = "smtp.carrier.example";
    private static int DEFAULT_SMTP_PORT = 587;
    private static String DEFAULT_IMAP_SERVER = "imap.carrier.example";
    private static int DEFAULT_IMAP_PORT = 2682;
    private static String DEFAULT_PROVISIONING_GATEWAY =
        "https://provisioning.carrier.example:443/icsProvisioningGateway";
    private static String DEFAULT_SNC_SMS_SHORTCODE = "6250";
    /**
     * The SSL flag is kept as a string rather than a boolean, and getUseSsl returns it without
     * parsing.
     */
    private static String DEFAULT_USE_SSL = "true";
    /**
     * Being static, the choice holds for the life of the process, so the file's existence is
     * checked only once.
     */
    private static PrefOption prefsOption = PrefOption.INIT;

    /**
     * Returns the preferences every accessor in this class reads and writes. On the first call, if
     * the named file exists in the hard-coded directory, this call and all later ones open that
     * file by name in private mode; otherwise they use the default preferences. A file created
     * later in the same process is ignored until the process restarts.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        File prefsFile = new File("/data/data/com.motorola.motoemail/shared_prefs/",
            "com.motorola.hux.sncclient_preferences.xml");

        // See which preference file to use.
        if(prefsOption == PrefOption.INIT) {
            if(prefsFile == null || !prefsFile.exists()) {
                prefsOption = PrefOption.USE_EMAIL_PREFS;
            } else {
                prefsOption = PrefOption.USE_SNC_PREFS;
            }
            Log.d("SncAccountPrefs", "prefs "+ prefsOption.toString());
        }

        SharedPreferences sncSharedPreferences;
        if(prefsOption == PrefOption.USE_SNC_PREFS) {
            sncSharedPreferences = context.getSharedPreferences(
                "com.motorola.hux.sncclient_preferences", Context.MODE_PRIVATE);
        } else {
            sncSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sncSharedPreferences;
    }

    /**
     * Adds every absent key with its default in one editor batch and leaves existing values alone,
     * so repeated calls change nothing. apply updates the in-memory preferences at once and writes
     * to disk later.
     */
    public static void init(Context ctx) {
        SharedPreferences sncPref = getSharedPreferences(ctx);
        SharedPreferences.Editor editor = sncPref.edit();

        //note: setting default value for app state.
        if (!sncPref.contains(PREF_KEY_APP_STATE)) {
            Log.i("SncAccountPrefs", "Set app state to NOT_VERIFIED");
            editor.putString(PREF_KEY_APP_STATE, SncStates.NOT_VERIFIED.toString());
        }

        if (!sncPref.contains(PREF_KEY_SMTP_SERVER)) {
            editor.putString(PREF_KEY_SMTP_SERVER, DEFAULT_SMTP_SERVER);
        }
        if (!sncPref.contains(PREF_KEY_SMTP_PORT)) {
            editor.putInt(PREF_KEY_SMTP_PORT, DEFAULT_SMTP_PORT);
        }
        if (!sncPref.contains(PREF_KEY_IMAP_SERVER)) {
            editor.putString(PREF_KEY_IMAP_SERVER, DEFAULT_IMAP_SERVER);
        }
        if (!sncPref.contains(PREF_KEY_IMAP_PORT)) {
            editor.putInt(PREF_KEY_IMAP_PORT, DEFAULT_IMAP_PORT);
        }
        if (!sncPref.contains(PREF_KEY_USE_SSL)) {
                    editor.putString(PREF_KEY_USE_SSL, DEFAULT_USE_SSL);
        }
        if (!sncPref.contains(PREF_KEY_PROVISIONING_GATEWAY)) {
            editor.putString(PREF_KEY_PROVISIONING_GATEWAY, DEFAULT_PROVISIONING_GATEWAY);
        }
        if (!sncPref.contains(PREF_KEY_SNC_SMS_SHORTCODE)) {
            editor.putString(PREF_KEY_SNC_SMS_SHORTCODE, DEFAULT_SNC_SMS_SHORTCODE);
        }
        // exchange_state has no key constant or accessor in this class; it is only seeded here,
        // with NOT_RESTORED.
        if (!sncPref.contains("exchange_state")) {
                        editor.putString("exchange_state", "NOT_RESTORED");

        }
        editor.apply();
    }


    /**
     * Plain-text copy of the PIN. Null or empty means not loaded, and getPin then reads storage.
     */
    private static String sPin = null;
    /**
     * Stores the PIN in the form returned by SncUtils.encryptData and caches the plain value. A
     * null or empty pin writes nothing and keeps the old cache, though commit still runs
     * synchronously.
     */
    public static void setPin(Context context, String pin) {
        SharedPreferences sncPref = getSharedPreferences(context);
        SharedPreferences.Editor editor = sncPref.edit();
        if(!TextUtils.isEmpty(pin)) {
            // Encrypt data before storing into preferences
            editor.putString(PREF_KEY_PIN, SncUtils.encryptData(pin));
            sPin = pin;
        }
        editor.commit();
    }

    /**
     * Returns the cached PIN if it is non-empty. Otherwise it reads the stored string (empty when
     * absent), passes it through SncUtils.decryptData and caches the result. While the result
     * stays empty, each call reads storage again.
     */
    public static String getPin(Context context) {
        if(sPin == null || sPin.isEmpty()) {
            SharedPreferences sncPref = getSharedPreferences(context);
            String pin = sncPref.getString(PREF_KEY_PIN, "");
            // decrypt data while fetching from preferences
            sPin = SncUtils.decryptData(pin);
        }
        return sPin;
    }

    /**
     * The expiry is stored as given, without SncUtils encryption; null or empty input is ignored.
     * It also updates sPinExpiryDate, which is declared further down.
     */
    public static void setPinExpiry(Context context, String pinExpiry) {
        SharedPreferences sncPref = getSharedPreferences(context);
        SharedPreferences.Editor editor = sncPref.edit();
        if(!TextUtils.isEmpty(pinExpiry)) {
            editor.putString(PREF_KEY_PIN_EXPIRY_DATE, pinExpiry);
            sPinExpiryDate = pinExpiry;
        }
        editor.commit();
    }

    /**
     * Plain-text token cache, filled by setToken or on the first getToken call.
     */
    private static String sToken = null;
    /**
     * Follows the same pattern as setPin: encrypted form in storage, plain value in the cache, and
     * null or empty input ignored.
     */
    public static void setToken(Context context, String token) {
        SharedPreferences sncPref = getSharedPreferences(context);
        SharedPreferences.Editor editor = sncPref.edit();
        if(!TextUtils.isEmpty(token)) {
            // Encrypt data before storing into preferences
            editor.putString(PREF_KEY_TOKEN, SncUtils.encryptData(token));
            sToken = token;
        }
        editor.commit();
    }

    /**
     * Decrypts the stored token only while the cache is null or empty; an absent key yields
     * SncUtils.decryptData of an empty string.
     */
    public static String getToken(Context context) {
        if(sToken == null || sToken.isEmpty()) {
            SharedPreferences sncPref = getSharedPreferences(context);
            String token = sncPref.getString(PREF_KEY_TOKEN, "");
            // decrypt data while fetching from preferences
            sToken = SncUtils.decryptData(token);
        }
        return sToken;
    }

    private static String sTokenExpiryDate = null;
    public static void setTokenExpiry(Context context, String tokenExpiry) {
        SharedPreferences sncPref = getSharedPreferences(context);
        SharedPreferences.Editor editor = sncPref.edit();
        if(!TextUtils.isEmpty(tokenExpiry)) {
            editor.putString(PREF_KEY_TOKEN_EXPIRY_DATE, tokenExpiry);
            sTokenExpiryDate = tokenExpiry;
        }
        editor.commit();
    }

    /**
     * Reads the raw string, defaulting to empty, and caches it; an empty result means storage is
     * read again on the next call.
     */
    public static String getTokenExpiry(Context context) {
        // Stored unencrypted.
        if(sTokenExpiryDate == null || sTokenExpiryDate.isEmpty()) {
            SharedPreferences sncPref = getSharedPreferences(context);
            sTokenExpiryDate = sncPref.getString(PREF_KEY_TOKEN_EXPIRY_DATE, "");
        }
        return sTokenExpiryDate;
    }

    private static String sPinExpiryDate = null;
    /**
     * Null until the first getState or setState call.
     */
    private static SncStates sAppState = null;
    /**
     * Commits synchronously before updating the cache, so storage and cache agree once this
     * returns. A null state throws NullPointerException at toString before anything is written.
     */
    public static void setState(Context context, SncStates state) {
        SharedPreferences sncPref = getSharedPreferences(context);
        SharedPreferences.Editor editor = sncPref.edit();
        editor.putString(PREF_KEY_APP_STATE, state.toString());
        editor.commit();
        sAppState = state;
    }

    /**
     * Reads storage once per process; an absent key yields NOT_VERIFIED. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    public static SncStates getState(Context context) {
        if(sAppState == null) {
            SharedPreferences sncPref = getSharedPreferences(context);
            String state = sncPref.getString(PREF_KEY_APP_STATE,
                SncStates.NOT_VERIFIED.toString());
            Log.d("SncAccountPrefs", "app state ="+state);
            sAppState = SncStates.valueOf(state);
        }
        return sAppState;
    }

    /**
     * Not cached, so each call reads storage; a missing value becomes an empty string.
     */
    public static String getPrefsMDN(Context context) {
        SharedPreferences sncPref = getSharedPreferences(context);
        String mdn = sncPref.getString(PREF_KEY_MDN, null);
        if (mdn == null) {
            //The mdn may not be in the preferences yet
            mdn = "";
        }
        return mdn;
    }

    /**
     * Commits whatever is passed, including an empty string, with no emptiness check, unlike the
     * PIN and token setters.
     */
    public static void setPrefsMDN(Context context, String mdn) {
        SharedPreferences sncPref = getSharedPreferences(context);
        SharedPreferences.Editor editor = sncPref.edit();
        editor.putString(PREF_KEY_MDN, mdn);
        editor.commit();
    }

    /**
     * Once a non-empty host is cached, this process does not read storage for it again.
     */
    private static String sSmtpServer = null;
    public static String getSmtpServer(Context context) {
        if(sSmtpServer == null || sSmtpServer.isEmpty()) {
            SharedPreferences sncPref = getSharedPreferences(context);
            sSmtpServer = sncPref.getString(PREF_KEY_SMTP_SERVER, DEFAULT_SMTP_SERVER);
        }
        return sSmtpServer;
    }

    /**
     * -1 marks the port as not loaded; getSmtpPort reads storage only while the cache holds -1.
     */
    private static int sSmtpPort = -1;
    public static int getSmtpPort(Context context) {
        if(sSmtpPort == -1) {
            SharedPreferences sncPref = getSharedPreferences(context);
            sSmtpPort = sncPref.getInt(PREF_KEY_SMTP_PORT, DEFAULT_SMTP_PORT);
        }
        return sSmtpPort;
    }

    private static String sImapServer = null;
    public static String getImapServer(Context context) {
        if(sImapServer == null || sImapServer.isEmpty()) {
            SharedPreferences sncPref = getSharedPreferences(context);
            sImapServer = sncPref.getString(PREF_KEY_IMAP_SERVER, DEFAULT_IMAP_SERVER);
        }
        return sImapServer;
    }

    /**
     * Uses the same -1 sentinel as sSmtpPort; the first read caches the stored port, or 2682 when
     * the key is absent.
     */
    private static int sImapPort = -1;
    public static int getImapPort(Context context) {
        if(sImapPort == -1) {
            SharedPreferences sncPref = getSharedPreferences(context);
            sImapPort = sncPref.getInt(PREF_KEY_IMAP_PORT, DEFAULT_IMAP_PORT);
        }
        return sImapPort;
    }

    /**
     * Not cached; returns the stored string, which defaults to "true", and leaves parsing to the
     * caller.
     */
    public static String getUseSsl(Context context) {
        String useSsl;
        SharedPreferences sncPref = getSharedPreferences(context);
        useSsl = sncPref.getString(PREF_KEY_USE_SSL, DEFAULT_USE_SSL);
        return useSsl;
    }

    /**
     * Cached like the server hosts; after the first non-empty read, a changed stored gateway is
     * not seen until restart.
     */
    private static String sProvisioningGateway = null;
    public static String getProvisioningGateway(Context context) {
        if(sProvisioningGateway == null || sProvisioningGateway.isEmpty()) {
            SharedPreferences sncPref = getSharedPreferences(context);
            sProvisioningGateway = sncPref.getString(PREF_KEY_PROVISIONING_GATEWAY,
                DEFAULT_PROVISIONING_GATEWAY);
        }
        return sProvisioningGateway;
    }

    private static String sSmsShortcode = null;
    public static String getSmsShortcode(Context context) {
        if(sSmsShortcode == null || sSmsShortcode.isEmpty()) {
            SharedPreferences sncPref = getSharedPreferences(context);
            sSmsShortcode = sncPref.getString(PREF_KEY_SNC_SMS_SHORTCODE, DEFAULT_SNC_SMS_SHORTCODE);
        }
        return sSmsShortcode;
    }

    /**
     * Written synchronously with commit; getSsoSignupReqPending returns false when the flag was
     * never set.
     */
    public static void setSsoSignupReqPending(Context context, boolean val) {
        SharedPreferences sncPref = getSharedPreferences(context);
        SharedPreferences.Editor editor = sncPref.edit();
        editor.putBoolean(PREF_KEY_SNC_SSO_SIGNUP_REQUEST, val);
        editor.commit();
    }

    public static boolean getSsoSignupReqPending(Context context) {
        SharedPreferences sncPref = getSharedPreferences(context);
        return sncPref.getBoolean(PREF_KEY_SNC_SSO_SIGNUP_REQUEST, false);
    }

    public static SncUpgradeStatus getUpgradeStatus(Context context) {
        SharedPreferences sncPref = getSharedPreferences(context);
        String status = sncPref.getString(PREF_KEY_UPGRADE_STATUS,
            SncUpgradeStatus.UPGRADE_NOT_STARTED.toString());
        return SncUpgradeStatus.valueOf(status);
    }

    public static void setUpgradeStatus(Context context, SncUpgradeStatus status) {
        SharedPreferences sncPref = getSharedPreferences(context);
        SharedPreferences.Editor editor = sncPref.edit();
        editor.putString(PREF_KEY_UPGRADE_STATUS, status.toString());
        editor.apply();
    }

    public static SncSyncStatus getSyncStatus(Context context) {
        SharedPreferences sncPref = getSharedPreferences(context);
        // Assume intially sync successful.
        String syncStatus = sncPref.getString(PREF_KEY_SYNC_STATUS, SncSyncStatus.SYNC_SUCCESS.toString());
        return SncSyncStatus.valueOf(syncStatus);
    }

    /**
     * Written with apply; getSyncStatus called right afterwards already sees the new value in
     * memory.
     */
    public static void setSyncStatus(Context context, SncSyncStatus syncStatus) {
        SharedPreferences sncPref = getSharedPreferences(context);
        SharedPreferences.Editor editor = sncPref.edit();
        editor.putString(PREF_KEY_SYNC_STATUS, syncStatus.toString());
        editor.apply();
    }

    /**
     * Logs the raw stored name before parsing, so a bad stored value shows up in the log just
     * before valueOf throws.
     */
    public static SncRetryStatus get401RetryStatus(Context context) {
        SharedPreferences sncPref = getSharedPreferences(context);
        String rState = sncPref.getString(PREF_KEY_SNC_401_RETRY_STATE,
            SncRetryStatus.NO_OP.toString());
        Log.i("SncAccountPrefs", "get401RetryStatus :" + rState);
        return SncRetryStatus.valueOf(rState);
    }

    /**
     * Logs and then writes with apply; an immediate get401RetryStatus call sees the new state in
     * memory.
     */
    public static void set401RetryStatus(Context context, SncRetryStatus rStatus) {
        Log.i("SncAccountPrefs", "set401RetryStatus :" + rStatus.toString());
        SharedPreferences sncPref = getSharedPreferences(context);
        SharedPreferences.Editor editor = sncPref.edit();
        editor.putString(PREF_KEY_SNC_401_RETRY_STATE, rStatus.toString());
        editor.apply();
    }
}
