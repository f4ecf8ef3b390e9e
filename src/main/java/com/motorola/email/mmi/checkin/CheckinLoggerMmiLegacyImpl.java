/*
 * Logs a checkin event through the legacy checkin wrapper by building one semicolon-separated
 * string from the added fields and sending it in a single logEvent call. The factory in
 * CheckinLogger picks this class only when the version 7 wrapper cannot be loaded and this one
 * can.
 */
package com.motorola.email.mmi.checkin;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import com.motorola.checkinwrapper.CheckinLog;

/**
 * Implement CheckinLogger using legacy MMI checkin helpers
 */
class CheckinLoggerMmiLegacyImpl extends CheckinLogger {
    /**
     * Computed once in the static block; catching Throwable makes linkage errors read as false
     * instead of failing class initialization.
     */
    static final boolean DEPENDENCIES_OK;

    static { // Check if CheckinLog is present
        boolean ok;
        try {

            Class.forName("com.motorola.checkinwrapper.CheckinLog");
            ok = true;
        } catch (Throwable e) {
            ok = false;
        }
        DEPENDENCIES_OK = ok;
    }

    private final ContentResolver mResolver;

    private final String mLabel;

    /**
     * Holds the accumulated "key=value" pairs joined by ';'. It is null until the first field is
     * added and is never cleared, so a second log() call resends every earlier field.
     */
    private String mInfo;

    CheckinLoggerMmiLegacyImpl(final Context context, final String label) {
        mResolver = context.getContentResolver();
        mLabel = label;
    }

    @Override
    public void addField(final String key, final String value) {
        // Fields with a null or empty key are dropped; a null value is appended as the text "null"
        // by string concatenation.
        if (!TextUtils.isEmpty(key)) {
            final String info = key + "=" + value;
            if (!TextUtils.isEmpty(mInfo)) {
                mInfo += ";" + info;
            } else {
                mInfo = info;
            }
        }
    }

    @Override
    public void addField(final String key, final int value) {
        addField(key, Integer.toString(value));
    }

    @Override
    public void log() {
        // Example: label "sync" with fields a=1 and b=x gives "[ID=sync;ver=0.1;a=1;b=x]", and
        // with no fields it gives "[ID=sync;ver=0.1;]".
        final String info = "[ID=" + mLabel + ";ver=0.1;" + (mInfo != null ? mInfo : "") + "]";
        CheckinLog.logEvent(mResolver, "MOT_MSG_STATS_L4", info);
    }
}
