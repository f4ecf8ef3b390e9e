/*
 * Keeps a sticky service running while IMAP push is enabled, and asks MailService to reschedule
 * when the service first starts or is restarted by the system. The two static helpers send enable
 * or disable actions, and a static flag records whether the keeper is active until onDestroy
 * clears it.
 */
package com.motorola.email.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.email.service.MailService;
import com.motorola.emailcommon.utility.EmailLogger;

public class ImapPushKeeperService extends Service {

    /**
     * Static so the state persists across start commands; set on first enable or on a system
     * restart, and reset only in onDestroy.
     */
    private static Boolean sServiceAlreadyStarted = false;

    public static void actionImapPushEnabled(Context ctx) {
        Intent i = new Intent();
        i.setClass(ctx, ImapPushKeeperService.class);
        i.setAction("com.android.email.intent.action.IMAP_PUSH_ENABLED");
        ctx.startService(i);
    }

    public static void actionImapPushDisabled(Context ctx) {
        Intent i = new Intent();
        i.setClass(ctx, ImapPushKeeperService.class);
        i.setAction("com.android.email.intent.action.IMAP_PUSH_DISABLED");
        ctx.startService(i);
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int rv = START_NOT_STICKY;

        // A null intent is how Android restarts a START_STICKY service after its process was
        // killed, so push is treated as still enabled.
        if (intent == null) {

            EmailLogger.debug(" [IMAP]", "ImapPushKeeper being restored by FW");
            sServiceAlreadyStarted = true;
            MailService.actionReschedule(this);
            rv = START_STICKY;

        } else {
            rv = START_STICKY;
            // Once the service is active, only a disable stops it; a repeated enable just keeps it
            // sticky.
            if (sServiceAlreadyStarted == true) {
                if ("com.android.email.intent.action.IMAP_PUSH_DISABLED".equals(intent.getAction())) {
                    EmailLogger.debug(" [IMAP]", "ImapPushKeeper being stopped - no IMAP push threads");
                    stopSelf();
                    rv = START_NOT_STICKY;
                }
            } else if ("com.android.email.intent.action.IMAP_PUSH_ENABLED".equals(intent.getAction())) {
                EmailLogger.debug(" [IMAP]", "ImapPushKeeper first start - IMAP push threads enabled");
                sServiceAlreadyStarted = true;
                MailService.actionReschedule(this);
                rv = START_STICKY;
            } else {
                // Neither active nor being enabled: stop just this start, so a disable that
                // arrives first leaves nothing running.
                stopSelf(startId);
                rv = START_NOT_STICKY;
            }
        }

        return rv;
    }

    @Override
    public void onDestroy() {
        EmailLogger.debug(" [IMAP]", "ImapPushKeeper being destroyed");
        sServiceAlreadyStarted = false;
    }
}
