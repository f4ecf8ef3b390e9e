/*
 * Logs a checkin event by handing each field to a CheckinEventWrapper built with the event name,
 * label and version, then publishing it through the content resolver. CheckinLogger's factory
 * prefers this class whenever the wrapper class can be loaded.
 */
package com.motorola.email.mmi.checkin;

import android.content.ContentResolver;
import android.content.Context;

import com.motorola.checkinwrapper.CheckinEventWrapper;

/**
 * Implement CheckinLogger using MMI version 7 checkin helpers
 */
class CheckinLoggerMmiVersion7Impl extends CheckinLogger {
    /**
     * Decided once at class load; catching Throwable makes missing classes or linkage errors read
     * as false.
     */
    static final boolean DEPENDENCIES_OK;
    static { // Check if CheckinEventWrapper is present
        boolean ok;
        try {
            Class.forName("com.motorola.checkinwrapper.CheckinEventWrapper");
            ok = true;
        } catch (Throwable e) {
            ok = false;
        }
        DEPENDENCIES_OK = ok;
    }

    private final ContentResolver mResolver;
    private final CheckinEventWrapper mCheckinEventWrapper;

    CheckinLoggerMmiVersion7Impl(final Context context, final String label) {
        mResolver = context.getContentResolver();
        mCheckinEventWrapper = new CheckinEventWrapper("MOT_MSG_STATS_L4", label,
                "0.1");
    }

    @Override
    public void addField(final String key, final String value) {
        mCheckinEventWrapper.setValue(key, value);
    }

    @Override
    public void addField(final String key, final int value) {
        mCheckinEventWrapper.setValue(key, value);
    }

    @Override
    public void log() {
        try {
            // Any exception from publishing is printed and swallowed, so log() never throws to its
            // caller.
            mCheckinEventWrapper.publish(mResolver);
        } catch (Exception e) { /* Ignore wrapper errors */
            e.printStackTrace();
        }
    }
}
