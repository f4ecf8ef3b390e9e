/*
 * Reaches platform vibration-pattern classes by name through reflection.
 * getVibrationPatternPreference first asks areDistinctivePatternsAvailable, then builds a
 * preference whose key is the same key getPattern later reads from the default shared preferences.
 * getPattern turns that stored integer into a long[] pattern. Any failure, including a class that
 * cannot be found, ends in a null return, and errors are logged only when DEBUG is set.
 */
package com.motorola.email.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import com.motorola.email.R;

/**
 * Handles all the vibration pattern logic. It checks if the device is capable
 * of handling distinctive vibration patterns and provides access to create the
 * preference and to retrieve the vibration pattern according to the user
 * preference.
 */
public class EmailVibrationPatternManager {

    private static final String TAG = EmailVibrationPatternManager.class.getSimpleName();
    private static boolean DEBUG = false;

    /**
     * Returns a configured preference, or null when patterns are unsupported, when the class or
     * its Context constructor is missing, or when construction fails.
     */
    public static Preference getVibrationPatternPreference(Context context) {
        try {
            // A ClassNotFoundException thrown from this check lands in the catch below, so a
            // device without the manager class also yields null.
            if (areDistinctivePatternsAvailable(context)) {
                Class vibrationPatternPreferenceClass =
                        Class.forName("android.preference.VibrationPatternPreference");
                if (vibrationPatternPreferenceClass != null) {
                    // Get the constructor with Context as a parameter.
                    Constructor vibrationPatternPreferenceConstructor =
                            vibrationPatternPreferenceClass.getConstructor(Context.class);
                    Object vibrationPatternPreferenceObject =
                            vibrationPatternPreferenceConstructor.newInstance(context);

                    // An object that is not a Preference skips the cast and falls through to null.
                    if (vibrationPatternPreferenceObject instanceof Preference) {
                        Preference vibrationPatternPreference =
                                (Preference)vibrationPatternPreferenceObject;

                        vibrationPatternPreference.setTitle(R.string.motorola_vibration_pattern_title);
                        vibrationPatternPreference.setKey("motorola_vibration_pattern");
                        // The default comes from the same integer resource that getPattern falls
                        // back to when nothing is stored.
                        vibrationPatternPreference.setDefaultValue(context.getResources()
                                .getInteger(R.integer.motorola_default_vibration_pattern));

                        // Reads the theme's child preference layout, with -1 marking it absent; in
                        // that case the preference keeps its own layout. The TypedArray is
                        // recycled right after the read.
                        TypedArray a = context.obtainStyledAttributes(
                                new int[] {
                                        android.R.attr.preferenceLayoutChild
                                });
                        int layoutResource = a.getResourceId(0, -1);
                        a.recycle();
                        if (layoutResource != -1) {
                            vibrationPatternPreference.setLayoutResource(layoutResource);
                        }

                        return vibrationPatternPreference;
                    }
                }
            }
        } catch (Throwable e) {
            if (DEBUG) {
                Log.d(TAG, "Error getting vibration pattern preference", e);
            }
        }
        return null;
    }

    /**
     * Invokes the static areDistinctivePatternsAvailable with a null receiver. A missing class
     * propagates as ClassNotFoundException, and any other failure or a non-Boolean result gives
     * false.
     */
    private static boolean areDistinctivePatternsAvailable(Context context)
            throws ClassNotFoundException {
        Class v = Class.forName("android.media.VibrationPatternManager");
        try {
            Method m = v.getMethod("areDistinctivePatternsAvailable", Context.class);
            Object result = m.invoke(null, context);
            if (result instanceof Boolean) {
                return ((Boolean)result).booleanValue();
            }
        } catch (Throwable t) {
            if (DEBUG) {
                Log.d(TAG, "Failed to invoke areDistinctivePatternsAvailable", t);
            }
        }
        return false;
    }

    public static long[] getPattern(Context context) {
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Falls back to the resource default when the key has never been written.
            int vibrationPatternType = sharedPrefs.getInt("motorola_vibration_pattern",
                    context.getResources().
                            getInteger(R.integer.motorola_default_vibration_pattern));

            Class vibrationPatternManagerClass =
                    Class.forName("android.media.VibrationPatternManager");
            // A negative stored type skips the lookup and returns null.
            if (vibrationPatternManagerClass != null && vibrationPatternType >= 0) {
                // Get the constructor with Context as a parameter.

                Constructor vibrationPatternManagerConstructor = vibrationPatternManagerClass
                        .getConstructor(Context.class);
                // Each call creates a new manager instance; getVibrationPattern is then invoked on
                // it with the stored type.
                Object vibrationPatternManagerObject =
                        vibrationPatternManagerConstructor.newInstance(context);

                Method getVibrationPattern =
                        vibrationPatternManagerClass.getMethod(
                                "getVibrationPattern", int.class);
                Object pattern = getVibrationPattern.invoke(vibrationPatternManagerObject,
                        vibrationPatternType);

                // Only a long[] result is returned; any other type yields null.
                if (pattern instanceof long[]) {
                    return (long[])pattern;
                }
            }
        } catch (Throwable e) {
            if (DEBUG) {
                Log.d(TAG, "Error getting vibration pattern", e);
            }
        }
        return null;
    }
}
