/*
 * Keeps a single lazily created settings object holding one flag, off until set, that enables
 * China-specific features for every caller.
 */
package com.motorola.emailcommon.utility;

import android.content.Context;

public class ConfigurationSettings {

    private boolean mFeatureChinaEnable = false;
    private static ConfigurationSettings sInstance = null;

    private ConfigurationSettings() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context is not
     * read.
     */
    public static synchronized ConfigurationSettings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConfigurationSettings();
        }
        return sInstance;
    }

    public void setChinaFeaturesEnable(boolean enable) {
        mFeatureChinaEnable = enable;
    }

    public boolean getChinaFeaturesEnable() {
        return mFeatureChinaEnable;
    }
}
