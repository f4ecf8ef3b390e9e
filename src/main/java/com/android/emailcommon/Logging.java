package com.android.emailcommon;

/** Log tag and debug switches of the app. */
public class Logging {
    public static final String LOG_TAG = "Email";
    /** Debug logging of gestures and similar UI events. */
    public static final boolean LOGD = false;
    /** Logging of fragment and activity lifecycle calls. */
    public static final boolean DEBUG_LIFECYCLE = false;
}
