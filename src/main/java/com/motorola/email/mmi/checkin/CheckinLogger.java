package com.motorola.email.mmi.checkin;

import android.content.Context;

/**
 * Abstract interface for logging Checkin entries.
 */
abstract public class CheckinLogger {
    /**
     * Takes the first implementation whose dependency class loaded: the version 7 wrapper before
     * the legacy one, else a no-op stub. Callers never have to check availability.
     */
    public static CheckinLogger newInstance(final Context context, final String label) {
        if (CheckinLoggerMmiVersion7Impl.DEPENDENCIES_OK) {
            return new CheckinLoggerMmiVersion7Impl(context, label);
        } else if (CheckinLoggerMmiLegacyImpl.DEPENDENCIES_OK) {
            return new CheckinLoggerMmiLegacyImpl(context, label);
        } else {
            return new CheckinLoggerStub();
        }
    }

    /** add a string field with key and value */
    abstract public void addField(final String key, final String value);

    /** add an int field with key and value */
    abstract public void addField(final String key, final int value);

    /** log the collected entries */
    abstract public void log();
}
