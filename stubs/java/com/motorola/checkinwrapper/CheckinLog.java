package com.motorola.checkinwrapper;

import android.content.ContentResolver;
import android.util.Log;

/**
 * Stand-in for the device platform's legacy check-in log (not available off the device): each
 * event goes to the system log under its tag.
 */
public class CheckinLog {
    public static void logEvent(ContentResolver resolver, String tag, String value) {
        Log.i(tag, value);
    }
}
