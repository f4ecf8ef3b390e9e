package com.motorola.hux.sncclient.utils;

import android.content.ContentResolver;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * One check-in event of the client, published through the device's check-in wrapper when the
 * device has one (looked up at run time, as the app's own check-in logger does).
 */
public class SncCheckinEventWrapper {
    private static final String TAG = "SncCheckinEventWrapper";
    private static Class<?> sEventClass;

    static {
        try {
            sEventClass = Class.forName("com.motorola.checkinwrapper.CheckinEventWrapper");
        } catch (Throwable e) {
            sEventClass = null;
        }
    }

    private Object mEvent;

    public static boolean isInitialized() {
        return sEventClass != null;
    }

    public SncCheckinEventWrapper() {
    }

    /** Starts the event; false when the device wrapper refuses it. */
    public boolean setHeader(String tag, String event, String version, long timestamp) {
        try {
            Constructor<?> c = sEventClass.getConstructor(String.class, String.class, String.class);
            mEvent = c.newInstance(tag, event, version);
            // The device wrapper stamps the event itself; timestamp is only logged.
            Log.d(TAG, "event " + tag + "/" + event + " at " + timestamp);
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "setHeader failed: " + e);
            mEvent = null;
            return false;
        }
    }

    public void setValue(String key, String value) {
        invoke("setValue", new Class<?>[] {String.class, String.class}, key, value);
    }

    public void publish(ContentResolver resolver) {
        invoke("publish", new Class<?>[] {ContentResolver.class}, resolver);
    }

    private void invoke(String name, Class<?>[] types, Object... args) {
        if (mEvent == null) {
            return;
        }
        try {
            Method m = sEventClass.getMethod(name, types);
            m.invoke(mEvent, args);
        } catch (Throwable e) {
            Log.w(TAG, name + " failed: " + e);
        }
    }
}
