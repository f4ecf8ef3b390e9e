/*
 * Publishes check-in stats events for account setup and errors through SncCheckinEventWrapper,
 * using a lazily created process-wide singleton that holds the application context. Each log
 * method does nothing unless the wrapper reports that it is initialized and setHeader accepts the
 * header. After that it sets key-value fields and publishes through the content resolver.
 */
package com.motorola.hux.sncclient.utils;

import android.content.Context;

public class SncCheckinStats {
    private static SncCheckinStats sInstance;
    private final Context mContext;

    /**
     * Keeps the application context, so the singleton does not hold on to the caller's activity or
     * service.
     */
    private SncCheckinStats(Context context){
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls ignore the
     * context they pass.
     */
    public static synchronized SncCheckinStats getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SncCheckinStats(context);
        }
        return sInstance;
    }

    public void logAccountsSetup(final String pname, final String action) {
        if (SncCheckinEventWrapper.isInitialized()) {
            SncCheckinEventWrapper event = new SncCheckinEventWrapper();
            if (event.setHeader(
                    "MOT_SNC_STATS",
                    "Setup",
                    "1.0",
                    System.currentTimeMillis())) {

                event.setValue("action", action);
                event.setValue("pname", pname);
                event.publish(mContext.getContentResolver());
            }
        }
    }

    /**
     * immediatelyPush only picks the event name: SyncError when true, SetupError when false. A
     * null message, type or content leaves that field out of the event.
     */
    public void logError(
            final String pname, final String message, final String type, final String content,
            final boolean immediatelyPush) {

        if (SncCheckinEventWrapper.isInitialized()) {
            SncCheckinEventWrapper event = new SncCheckinEventWrapper();
            if (event.setHeader(
                    "MOT_SNC_STATS",
                    immediatelyPush ? "SyncError"
                            : "SetupError",
                    "1.0",
                    System.currentTimeMillis())) {

                if(message != null)
                    event.setValue("code", message);

                if(type != null)
                    event.setValue("type", type);

                if(content != null)
                    event.setValue("extra", content);

                event.publish(mContext.getContentResolver());
            }
        }
    }
}
