package com.android.email.activity;

import android.app.Activity;
import android.view.WindowManager;

import com.motorola.motoemail.Email;

/** What every mail activity does in onCreate. */
public final class ActivityHelper {
    private ActivityHelper() {
    }

    /** Hardware acceleration stays on unless the debug setting inhibits it. */
    public static void debugSetWindowFlags(Activity activity) {
        if (!Email.sDebugInhibitGraphicsAcceleration) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }
}
