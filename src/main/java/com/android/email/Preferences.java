/*
 * Reads and writes the app-wide settings kept in one private SharedPreferences file, through a
 * single instance that the first getPreferences call creates. The boolean debug and logging flags
 * go through the get and set helpers, which read false for a missing key. The auto-advance choice
 * is stored as an int with its own default. Every write uses apply(), so the new value is visible
 * in memory at once and reaches disk in the background.
 */
package com.android.email;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app-wide settings, in the shared preferences "AndroidMail.Main" (the file GeneralPreferences
 * edits).
 */
public class Preferences {
    /**
     * The settings screen edits the same file, so renaming it would make every getter read its
     * default.
     */
    private static final String PREFERENCES_FILE = "AndroidMail.Main";

    /**
     * Keys inside the file; renaming one leaves the old stored value behind, and reads of the new
     * key fall back to their default.
     */
    private static final String ENABLE_DEBUG_LOGGING = "enableDebugLogging";
    private static final String ENABLE_ENGINE_LOGGING = "enableEngineLogging";
    private static final String ENABLE_EXCHANGE_LOGGING = "enableExchangeLogging";
    private static final String ENABLE_EXCHANGE_PARSER_LOGGING = "enableExchangeParserLogging";
    private static final String ENABLE_EXCHANGE_FILE_LOGGING = "enableExchangeFileLogging";
    private static final String INHIBIT_GRAPHICS_ACCELERATION = "inhibitGraphicsAcceleration";
    private static final String ENABLE_STRICT_MODE = "enableStrictMode";
    private static final String AUTO_ADVANCE_DIRECTION = "autoAdvance";
    private static final String TRUSTED_SENDERS = "trustedSenders";

    // Index in general_preference_auto_advance_values: newer, older, message list
    private static final int AUTO_ADVANCE_DEFAULT = 2;

    /**
     * Created lazily by the synchronized getPreferences, so concurrent first calls still build
     * only one instance.
     */
    private static Preferences sPreferences;
    private final SharedPreferences mSharedPreferences;

    private Preferences(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public static synchronized Preferences getPreferences(Context context) {
        if (sPreferences == null) {
            // The application context is kept rather than the caller's, so the long-lived instance
            // does not hold an activity.
            sPreferences = new Preferences(context.getApplicationContext());
        }
        return sPreferences;
    }

    private boolean get(String key) {
        // A key never written reads false, so each flag stays off until something sets it.
        return mSharedPreferences.getBoolean(key, false);
    }

    private void set(String key, boolean value) {
        // apply() updates the in-memory map immediately, so a following get in this process
        // already returns the new value even before the disk write ends.
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }

    public boolean getEnableDebugLogging() { return get(ENABLE_DEBUG_LOGGING); }
    public boolean getEnableEngineLogging() { return get(ENABLE_ENGINE_LOGGING); }
    public void setEnableEngineLogging(boolean value) { set(ENABLE_ENGINE_LOGGING, value); }
    public boolean getEnableExchangeLogging() { return get(ENABLE_EXCHANGE_LOGGING); }
    public void setEnableExchangeLogging(boolean value) { set(ENABLE_EXCHANGE_LOGGING, value); }
    public boolean getEnableExchangeParserLogging() { return get(ENABLE_EXCHANGE_PARSER_LOGGING); }
    public void setEnableExchangeParserLogging(boolean value) {
        set(ENABLE_EXCHANGE_PARSER_LOGGING, value);
    }
    public boolean getEnableExchangeFileLogging() { return get(ENABLE_EXCHANGE_FILE_LOGGING); }
    public boolean getInhibitGraphicsAcceleration() { return get(INHIBIT_GRAPHICS_ACCELERATION); }
    public boolean getEnableStrictMode() { return get(ENABLE_STRICT_MODE); }

    public int getAutoAdvanceDirection() {
        // With nothing stored this returns 2, the third entry, the message list.
        return mSharedPreferences.getInt(AUTO_ADVANCE_DIRECTION, AUTO_ADVANCE_DEFAULT);
    }

    public void setAutoAdvanceDirection(int direction) {
        // Any int is stored as given; callers must pass a valid index into the values list.
        mSharedPreferences.edit().putInt(AUTO_ADVANCE_DIRECTION, direction).apply();
    }

    /** Forgets the senders whose pictures the user chose to always show. */
    public void clearTrustedSenders() {
        // After removal, later reads of this key get the default the reader supplies.
        mSharedPreferences.edit().remove(TRUSTED_SENDERS).apply();
    }
}
