/*
 * Handles a broadcast carrying a "mailbox" id and, on a new thread, either starts ExchangeService
 * or passes the id to ExchangeService.alert.
 */
package com.rentebex.eas.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MailboxAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        final long mailboxId = intent.getLongExtra("mailbox", -1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Id 0 starts the service; any other value goes to alert, including the -1 default
                // when the extra is missing.
                if (mailboxId == 0L) {
                    context.startService(new Intent(context, ExchangeService.class));
                } else {
                    ExchangeService.alert(context, mailboxId);
                }
            }
        }).start();
    }
}
