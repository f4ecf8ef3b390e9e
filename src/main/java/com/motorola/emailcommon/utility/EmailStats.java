/*
 * Counts swipe gestures and undo actions in memory and reports them as check-in events, and logs a
 * separate event each time an account is added. Counters live in static arrays shared through the
 * single instance that getInstance creates. flushData runs a background task that logs any nonzero
 * counters and then replaces each array with zeros. Adding and flushing are synchronized on that
 * instance, so an increment cannot fall between the log call and the reset.
 */
package com.motorola.emailcommon.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.email.activity.setup.SetupData;
import com.motorola.email.MotorolaPreferences;
import com.motorola.email.mmi.checkin.CheckinLogger;
import com.motorola.emailcommon.CommonUtilities;
import com.motorola.emailcommon.provider.Account;

public class EmailStats {

    private static EmailStats sInstance;
    private static final int SWIPES_SIZE = MotorolaPreferences.GestureAction.values().length;
    private static int[] sSwipes = new int[SWIPES_SIZE];
    /**
     * Size 3 matches UNDO_NAMES; addUndoAction indexes with the action directly, so the action
     * must be 0 to 2 or an ArrayIndexOutOfBoundsException is thrown.
     */
    private static int[] sUndos = new int[3];
    private final Context mContext;

    private EmailStats(Context context) {
        // Keeps the application context rather than the caller's context, since the singleton
        // lives as long as the process.
        mContext = context.getApplicationContext();
    }

    public static synchronized EmailStats getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EmailStats(context);
        }
        return sInstance;
    }

    public void flushData() {
        new CheckinLog().executeOnExecutor(CommonUtilities.THREAD_POOL_EXECUTOR);
    }

    public synchronized void addSwipeAction(MotorolaPreferences.GestureAction gesture) {
        sSwipes[gesture.ordinal()]++;
    }

    private synchronized void flushSwipeActions() {
        int events = 0;

        for (int i : sSwipes) {
            events += i;
        }

        // An event is logged only if some count is nonzero, and only nonzero entries become
        // fields. For example, swipe counts {0, 2, 1} log two fields.
        if (events > 0) {
            CheckinLogger event = CheckinLogger.newInstance(mContext, "Swipe");

            for (int i = 0; i < sSwipes.length; i++) {
                if (sSwipes[i] > 0) {
                    event.addField(getSwipeName(i), sSwipes[i]);
                }
            }
            event.log();

            // Reset happens only after log(), so counts gathered before this flush are reported
            // once.
            sSwipes = new int[SWIPES_SIZE];
        }
    }

    private String getSwipeName(int ordinal) {
        return MotorolaPreferences.GestureAction.values()[ordinal].toString();
    }

    public synchronized void addUndoAction(int action) {
        sUndos[action]++;
    }

    private synchronized void flushUndoActions() {
        int events = 0;

        for (int i : sUndos) {
            events += i;
        }

        if (events > 0) {
            CheckinLogger event = CheckinLogger.newInstance(mContext, "Undo");

            for (int i = 0; i < sUndos.length; i++) {
                if (sUndos[i] > 0) {
                    event.addField(CheckinConstants.UNDO_NAMES[i], sUndos[i]);
                }
            }
            event.log();

            sUndos = new int[3];
        }
    }

    public void logAccountAdded(Account acc, boolean intentCreated) {

        CheckinLogger event = CheckinLogger.newInstance(mContext, "AddAccount");

        // Reads acc.mHostAuthRecv without a null check; empty domain or version values are left
        // out of the event.
        if (!TextUtils.isEmpty(acc.mHostAuthRecv.mAddress)) {
            event.addField("domain", acc.mHostAuthRecv.mAddress);
        }
        if (!TextUtils.isEmpty(acc.mProtocolVersion)) {
            event.addField("version", acc.mProtocolVersion);
        }
        // Mode precedence is auto, then intent, then manual, the default.
        String mode = "manual";
        if (SetupData.isProvidersOrAutoDiscoveryUsed()) {
            mode = "auto";
        } else if (intentCreated) {
            mode = "intent";
        }
        event.addField("mode", mode);
        event.log();
    }

    private class CheckinLog extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            flushSwipeActions();
            flushUndoActions();
            return null;
        }

    }
}
