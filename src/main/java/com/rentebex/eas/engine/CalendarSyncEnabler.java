package com.rentebex.eas.engine;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;

/**
 * Whether the user keeps a calendar folder of an Exchange account syncing.
 */
public class CalendarSyncEnabler {
    private static final String SELECTION =
            Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=? AND "
            + Calendars._SYNC_ID + "=?";

    /** The calendar's SYNC_EVENTS; false when the folder has no calendar. */
    public static boolean isSyncEnable(Context context, String accountName, String pimServerId) {
        Cursor c;
        try {
            c = context.getContentResolver().query(Calendars.CONTENT_URI,
                    new String[] {Calendars.SYNC_EVENTS}, SELECTION,
                    new String[] {accountName, "com.android.exchange", pimServerId}, null);
        } catch (Exception e) {
            return false;
        }
        if (c == null) {
            return false;
        }
        try {
            return c.moveToFirst() && c.getInt(0) == 1;
        } finally {
            c.close();
        }
    }
}
