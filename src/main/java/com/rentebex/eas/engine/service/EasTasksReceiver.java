/*
 * Broadcast receiver that reacts to time, timezone, storage, boot and connectivity events by
 * rescheduling the tasks alarm. Each accepted action takes the same path: a background thread runs
 * an AlarmScheduleRunnable. Any other action is ignored.
 */
package com.rentebex.eas.engine.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EasTasksReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The action may be null; each check calls equals on a constant, so a null action matches
        // nothing and falls through.
        final String action = intent.getAction();
        
        if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            scheduleNextAlarm(context);
        } else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
            scheduleNextAlarm(context);
        } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
            scheduleNextAlarm(context);
        } else if ("com.rentebex.eas.providers.tasks.intent.action.TASKS_ALRAM_SCHEDULE".equals(action)) {
            scheduleNextAlarm(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            scheduleNextAlarm(context);
        } else if("com.motorola.internal.intent.Intents.BOOT_COMPLETED_2".equals(action)){
            scheduleNextAlarm(context);               
        } else if("com.motorola.internal.intent.Intents.BOOT_COMPLETED_3".equals(action)){
            scheduleNextAlarm(context);               
        }else if("com.motorola.internal.intent.Intents.FIRST_RADIO_ON".equals(action)){
            scheduleNextAlarm(context);               
        }else if("com.motorola.internal.intent.Intents.FIRST_CONNECTIVITY_CONNECTED".equals(action)) {
            scheduleNextAlarm(context);
        }
    }


    /** The tasks provider sets the next reminder alarm; it runs off the main thread. */
    private void scheduleNextAlarm(Context context) {
        // The application context is passed because the receiver's own context must not be used
        // after onReceive returns, while this thread may outlive it.
        new Thread(new AlarmScheduleRunnable(context.getApplicationContext())).start();
    }
}
