package com.motorola.checkinwrapper;

import android.content.ContentResolver;
import android.util.Log;

/**
 * Stand-in for the device platform's check-in event wrapper (not available off the device): an
 * event of named fields that publish() hands to the check-in log, here the system log under the
 * event's tag as "[ID=event;ver=version;key=value...]".
 */
public class CheckinEventWrapper {
    private final String mTag;
    private final StringBuilder mEvent;

    public CheckinEventWrapper(String tag, String event, String version) {
        mTag = tag;
        mEvent = new StringBuilder("[ID=" + event + ";ver=" + version);
    }

    public void setValue(String key, String value) {
        mEvent.append(';').append(key).append('=').append(value);
    }

    public void setValue(String key, int value) {
        setValue(key, Integer.toString(value));
    }

    public void publish(ContentResolver resolver) {
        Log.i(mTag, mEvent + "]");
    }
}
