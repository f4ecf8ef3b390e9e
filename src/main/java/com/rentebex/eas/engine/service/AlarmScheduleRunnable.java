/*
 * Asks the tasks content provider to schedule its next reminder alarm, via an empty update on the
 * schedule-alarm URI.
 */
package com.rentebex.eas.engine.service;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.EasTasks;

class AlarmScheduleRunnable implements Runnable {
    Context context;
    AlarmScheduleRunnable(Context context) {
        this.context = context;
    }
	@Override
	public void run() {
        ContentResolver cr = context.getContentResolver();
        // All value and selection arguments are null, so the URI alone carries the request.
        cr.update(EasTasks.Tasks.CONTENT_SCHEDULE_ALARM_URI, null, null, null);
	}
}
