package com.rentebex.eas.engine.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the system broadcasts the engine reacts to (boot, accounts, package, storage, SMS) to
 * ExchangeBroadcastProcessorService, which works through them off the main thread.
 */
public class ExchangeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ExchangeBroadcastProcessorService.processBroadcastIntent(context, intent);
    }
}
