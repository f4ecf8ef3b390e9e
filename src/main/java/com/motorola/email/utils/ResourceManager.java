package com.motorola.email.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.Html;
import android.util.Log;

import com.motorola.email.MotorolaPreferences;
import com.motorola.email.R;
import com.motorola.motoemail.Email;

import java.util.HashMap;

/**
 * Caches string, integer and boolean resource values as strings in one map, keyed by this app's
 * resource id. A value comes from the com.motorola.emailconfig package when that package is
 * installed and defines a resource with the same type and name; otherwise it comes from this app.
 * The typed getters parse the strings back.
 */
public class ResourceManager {

    private static ResourceManager sInstance = null;
    private static String sLastLocale = "";
    /**
     * The map is static but is replaced by each new instance, so rebuilding the singleton swaps
     * the values seen by every holder of an older instance.
     */
    private static volatile HashMap<Integer, String> mExtResourcesMap = null;
    // Filled by the loaders, then published to mExtResourcesMap once complete.
    private HashMap<Integer, String> mBuildMap;

    public static final String TAG = ResourceManager.class.getSimpleName();


    /**
     * Only ids loaded here can be read later. Any other id returns null from the getters, and the
     * typed accessors then fall back to their defaults.
     */
    private ResourceManager(Context context) {
        Configuration config = context.getResources().getConfiguration();

        sLastLocale = config.locale.toString();
        mBuildMap = new HashMap<Integer, String>();

        // This is null when the config package is absent; each loader then uses this app's own
        // value.
        Resources externalResources = getExternalResources(context);

        getExtString(R.string.motorola_account_default_signature, context, externalResources);
        getExtString(R.string.motorola_account_default_ringtone, context, externalResources);
        getExtInteger(R.integer.account_default_overridesync_wifi, context, externalResources);
        getExtInteger(R.integer.motorola_account_default_download_size, context, externalResources);
        getExtString(R.string.motorola_email_default_theme, context, externalResources);
        getExtBoolean(R.bool.USER_WARN_BIG_ATTACH, context,
                externalResources);
        getExtBoolean(R.bool.CARRIER_RESTRICT_BIG_ATTACH, context,
                externalResources);
        getExtString(R.string.BIG_ATTACH_SIZE, context, externalResources);
        getExtString(R.string.CARRIER_BIG_ATTACH_SIZE, context,
                externalResources);
        getExtBoolean(R.bool.DS_USER_WARN_BIG_ATTACH_SEND, context,
                externalResources);
        getExtBoolean(R.bool.CARRIER_RESTRICT_BIG_ATTACH_SEND, context,
                externalResources);
        getExtString(R.string.ATTACH_SIZE_LIMIT_SEND, context,
                externalResources);
        getExtString(R.string.CARRIER_ATTACH_SIZE_LIMIT_SEND, context,
                externalResources);
        getExtInteger(R.integer.SYNC_CONNECTION, context, externalResources);
        getExtInteger(R.integer.DEFAULT_PREF_EMAIL_CHECK_FREQUENCE, context, externalResources);
        getExtInteger(R.integer.DEFAULT_PREF_EMAIL_CHECK_FREQUENCE_EXCHANGE, context, externalResources);
        getExtInteger(R.integer.DEFAULT_PREF_EMAIL_CHECK_FREQUENCE_IMAP_PUSH, context, externalResources);
        getExtBoolean(R.bool.CHINA_FEATURES_ENABLE, context, externalResources);
        getExtBoolean(R.bool.VF_EMN_USERAGENT_ENABLED, context, externalResources);
        getExtBoolean(R.bool.motorola_native_email_shortcut, context, externalResources);
        getExtString(R.string.account_setup_basics_email_label, context, externalResources);
        getExtInteger(R.integer.motorola_low_storage_threshold, context, externalResources);
        getExtInteger(R.integer.motorola_default_sync_lookback, context, externalResources);

        // This must run after the default signature is loaded, or the load would overwrite the
        // signature. The HTML is reduced to plain text, and an empty result is ignored by
        // setString, leaving the loaded value.
        String flexSignature = MotorolaPreferences.getPreferences(context).getFlexDefaultSignature(null);
        if (flexSignature != null && !flexSignature.isEmpty()) {
            String parsedSignature = Html.fromHtml(flexSignature).toString();
            setString(R.string.motorola_account_default_signature, parsedSignature);
        }
        mExtResourcesMap = mBuildMap;
    }

    /**
     * Singleton: Get the Resource Manager
     */
    public static synchronized ResourceManager getInstance(Context context) {
        // Only a locale change triggers a rebuild, so localized strings are re-read. Other
        // configuration changes keep the cached values.
        if (sInstance == null || isConfigurationChanged(context)) {
            sInstance = new ResourceManager(context);
        }
        return sInstance;
    }

    private static boolean isConfigurationChanged(Context context) {
        boolean ret = false;

        if (sInstance != null) {
            Configuration config = context.getResources().getConfiguration();
            if (!sLastLocale.equals(config.locale.toString())) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Keeps the "type/name" part of "package:type/name", so the same resource can be found in the
     * other package. For example, "pkg:string/foo" becomes "string/foo".
     */
    private String getResName(int res, Context context) {
        String resourceName = null;
        String ret = null;
        Resources resources = context.getResources();
        if (resources != null) {
            resourceName = resources.getResourceName(res);
            if (resourceName != null) {
                String[] resArray = resourceName.split(":");
                ret = resArray[1];
            }
        }
        return ret;
    }

    private Resources getExternalResources(Context context) {
        Resources res = null;

        final PackageManager pm = context.getPackageManager();
        try {
            res = pm.getResourcesForApplication("com.motorola.emailconfig");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "External package not found !com.motorola.emailconfig");
        }
        return res;
    }

    /**
     * Set the value of the string with the specified key
     *
     * @param key
     * @param newString
     * @return true: value set false: invalid key or newString not set
     */
    private boolean setString(final int key, final String newString) {
        boolean ret = false;
        if (mBuildMap != null && newString != null && !newString.isEmpty()) {
            ret = true;
            mBuildMap.put(key, newString);
        }
        return ret;
    }

    private void getExtString(int resource, Context context, Resources externalResources) {
        String resourceName = getResName(resource, context);
        boolean isFound = false;
        if (resourceName != null && externalResources != null) {
            // The name already carries its type, so the type argument can be null; an id of 0
            // means the other package has no such resource.
            int stringId = externalResources.getIdentifier(resourceName, null, "com.motorola.emailconfig");
            if (stringId != 0) {
                mBuildMap.put(resource, externalResources.getString(stringId));
                isFound = true;
            }
        }

        // Falling back always stores a value, so every id loaded in the constructor has an entry
        // in the map.
        if (!isFound) {
            if (Email.DEBUG) {
                Log.d(TAG, "External resource not found, res="+resource +" using internal resource");
            }
            mBuildMap.put(resource, context.getString(resource));
        }
    }

    private void getExtBoolean(int resource, Context context, Resources externalResources) {
        String resourceName = getResName(resource, context);
        boolean isFound = false;
        if (resourceName != null && externalResources != null) {
            int boolId = externalResources.getIdentifier(resourceName, null, "com.motorola.emailconfig");
            if (boolId != 0) {
                // Stored as "true" or "false" so that getBoolean can read it back.
                mBuildMap.put(resource, Boolean.toString(externalResources.getBoolean(boolId)));
                isFound = true;
            }
        }

        if (!isFound) {
            if (Email.DEBUG) {
                Log.d(TAG, "External resource not found, res="+resource +" using internal resource");
            }
            mBuildMap.put(resource, Boolean.toString(context.getResources().getBoolean(resource)));
        }
    }

    private void getExtInteger(int resource, Context context, Resources externalResources) {
        String resourceName = getResName(resource, context);
        boolean isFound = false;
        if (resourceName != null && externalResources != null) {
            int intId = externalResources.getIdentifier(resourceName, null, "com.motorola.emailconfig");
            if (intId != 0) {
                mBuildMap.put(resource, Integer.toString(externalResources.getInteger(intId)));
                isFound = true;
            }
        }

        if (!isFound) {
            if (Email.DEBUG) {
                Log.d(TAG, "External resource not found, res="+resource +" using internal resource");
            }
            mBuildMap.put(resource, Integer.toString(context.getResources().getInteger(resource)));
        }
    }

    public String getString(int resource) {
        String ret = null;
        if (mExtResourcesMap != null) {
            ret = mExtResourcesMap.get(resource);
        }
        return ret;
    }

    public Integer getInteger(int resource) {
        Integer ret = null;
        if (mExtResourcesMap != null) {
            String value = mExtResourcesMap.get(resource);
            if (value != null) {
                try {
                    ret = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    ret = null;
                    Log.e(TAG, value + " is not an integer", e);
                }
            }
        }
        return ret;
    }

    public Boolean getBoolean(int resource) {
        Boolean ret = null;
        if (mExtResourcesMap != null) {
            String value = mExtResourcesMap.get(resource);
            if (value != null) {
                // Matching ignores case. Any other text is logged and gives null, so the caller's
                // default applies.
                if ("true".compareToIgnoreCase(value) == 0) {
                    ret = Boolean.TRUE;
                } else if ("false".compareToIgnoreCase(value) == 0) {
                    ret = Boolean.FALSE;
                } else {
                    Log.e(TAG, value + " is not a boolean");
                }
            }
        }
        return ret;
    }

    /**
     * Some ids read here are loaded as strings, so a string resource holding digits becomes a
     * number. Non-numeric text gives null.
     */
    public Long getLong(int resource) {
        Long ret = null;
        if (mExtResourcesMap != null) {
            String value = mExtResourcesMap.get(resource);
            if (value != null) {
                try {
                    ret = Long.parseLong(value);
                } catch (NumberFormatException e) {
                    ret = null;
                    Log.e(TAG, value + " is not a long", e);
                }
            }
        }
        return ret;
    }

    /**
     * Gets default check frequency from resources (when user enter the
     * account setup)
     *
     * @return default check frequency
     */
    public int getDefaultCheckFreq() {
        // 15 applies when the value is missing or is not an integer.
        Integer ret = getInteger(R.integer.DEFAULT_PREF_EMAIL_CHECK_FREQUENCE);
        if (ret == null) {
            ret = 15;
        }
        return ret.intValue();
    }

    /**
     * Gets default check frequency for EAS accounts.
     * @return default check frequency
     */
    public int getDefaultCheckFreqforEAS() {
        Integer ret = getInteger(R.integer.DEFAULT_PREF_EMAIL_CHECK_FREQUENCE_EXCHANGE);
        if (ret == null) {
            ret = -2;
        }
        return ret.intValue();
    }

    /**
     * Gets default check frequency for imap push (when user enter the
     * account setup).
     * @return default check frequency
     */
    public int getDefaultCheckFreqforImapPush() {
        Integer ret = getInteger(R.integer.DEFAULT_PREF_EMAIL_CHECK_FREQUENCE_IMAP_PUSH);
        if (ret == null) {
            ret = -2;
        }
        return ret.intValue();
    }

    /**
     * Gets the carrier restriction on large attachment for download, default is off (disabled).
     * @return boolean
     */
    public boolean getCarrierRestrictAttachForDownload() {
        Boolean ret = getBoolean(R.bool.CARRIER_RESTRICT_BIG_ATTACH);
        if (ret == null) {
            ret = false;
        }
        return ret.booleanValue();
    }

    /**
     * Gets the carrier allow user to warn on large attachment for download, default is off (disabled).
     * @return boolean
     */
    public boolean getUserWarnBigAttachForDownload() {
        Boolean ret = getBoolean(R.bool.USER_WARN_BIG_ATTACH);
        if (ret == null) {
            ret = false;
        }
        return ret.booleanValue();
    }

    /**
     * Gets the max size of attachment that can be downloaded, default is zero.
     * @return max size
     */
    public long getMaxAttachSizeforDownload() {
        // This id is loaded as a string; text that does not parse as a long falls back to 0.
        Long ret = getLong(R.string.BIG_ATTACH_SIZE);
        if (ret == null) {
            ret = new Long(0);
        }
        return ret.longValue();
    }

    /**
     * Gets the carrier restriction on large attachment for sending, default is off (disabled).
     * @return boolean
     */
    public boolean getCarrierRestrictAttachForSending() {
        Boolean ret = getBoolean(R.bool.CARRIER_RESTRICT_BIG_ATTACH_SEND);
        if (ret == null) {
            ret = false;
        }
        return ret.booleanValue();
    }

    /**
     * Gets the carrier allow user to warn on large attachment for sending, default is off (disabled).
     * @return boolean
     */
    public boolean getUserWarnBigAttachForSending() {
        Boolean ret = getBoolean(R.bool.DS_USER_WARN_BIG_ATTACH_SEND);
        if (ret == null) {
            ret = false;
        }
        return ret.booleanValue();
    }

    /**
     * Gets the max size of attachment that can be sent.
     * @return max size
     */
    public long getMaxAttachSizeforSending() {
        Long ret = getLong(R.string.ATTACH_SIZE_LIMIT_SEND);
        if (ret == null) {
            ret = new Long(0);
        }
        return ret.longValue();
    }
    /**
     * @return - Bit mask describing controls and options for wifi sync,
     *         255 if not configured
     */
    public int getWifiSyncConnect() {
        // 255 sets all eight low bits of the mask.
        Integer ret = getInteger(R.integer.SYNC_CONNECTION);
        if (ret == null) {
            ret = 255;
        }
        return ret.intValue();
    }

    /**
     * Returns the carrier max size for attachment download.
     * @return max size of the attachment
     */
    public long getMaxCarrierAttachSizeforDownload() {
        Long ret = getLong(R.string.CARRIER_BIG_ATTACH_SIZE);
        if (ret == null) {
            ret = new Long(0);
        }
        return ret.longValue();
    }

    /**
     * Returns the carrier max size for attachment sending.
     * @return max size of the attachment
     */
    public long getMaxCarrierAttachSizeforSending() {
        Long ret = getLong(R.string.CARRIER_ATTACH_SIZE_LIMIT_SEND);
        if (ret == null) {
            ret = new Long(0);
        }
        return ret.longValue();
    }

    /**
     * Returns the bool value for enabling China-related features
     *
     * @return China features on
     */
    public boolean getChinaFeaturesEnable() {
        Boolean ret = getBoolean(R.bool.CHINA_FEATURES_ENABLE);
        if (ret == null) {
            ret = false;
        }
        return ret.booleanValue();
    }

    /**
     * Returns the bool value resource for enabling Vodafone EM-UA syncing feature
     *
     * @return Vodafone EM-UA user agent enabled
     */
    public boolean getVodafoneEMNUserAgentFeatureEnabled() {
        Boolean ret = getBoolean(R.bool.VF_EMN_USERAGENT_ENABLED);
        if (ret == null) {
            ret = false;
        }
        return ret.booleanValue();
    }


    /**
     * Returns the resource value whether native shortcuts are enabled
     */
    public boolean isNativeShortcutEnabled() {
        Boolean ret = getBoolean(R.bool.motorola_native_email_shortcut);
        if (ret == null) {
            ret = false;
        }
        return ret.booleanValue();
    }

    /**
     * Returns the string value for the email address label, empty if not set
     * @return the string
     */
    public String getAccountSetupEmailAddressLabel() {
        String ret = getString(R.string.account_setup_basics_email_label);
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    /**
     * Low storage threshold default value
     */
    public int getLowStorageThreshold() {
        Integer ret = getInteger(R.integer.motorola_low_storage_threshold);
        if (ret == null) {
            ret = 10;
        }
        return ret.intValue();
    }

    /**
     * Gets the default sync lookback.
     * @return the default sync lookback, -2 if not configured
     */
    public int getDefaultSyncLookback() {
        Integer ret = getInteger(R.integer.motorola_default_sync_lookback);
        if (ret == null) {
            ret = -2;
        }
        return ret.intValue();
    }
}
