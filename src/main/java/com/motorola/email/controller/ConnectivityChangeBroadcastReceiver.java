/*
 * Reacts to connectivity broadcasts: it holds a CPU lock while working, updates auto-sync on every
 * connectivity-change action, and asks the mail service to send pending mail when the attached
 * network info reports a usable connection.
 */
package com.motorola.email.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.android.email.service.MailService;
import com.motorola.email.CpuPowerManager;
import com.motorola.email.service.AutoSyncUpdaterService;
import com.motorola.motoemail.Email;

/**
 * Receiver for connectivity changes.
 */
public class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = ConnectivityChangeBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final CpuPowerManager cpu = CpuPowerManager.getInstance(context);
        // Acquired before the try so the finally block releases it on every return path, the early
        // returns included.
        cpu.acquireCpu(TAG);

        try {
            String action = intent.getAction();
            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                return;
            }

            // Runs before the extras check, so auto-sync is updated even when the intent carries
            // no network info.
            AutoSyncUpdaterService.updateAutoSyncDueToConnectivityChange(context);

            Bundle b = intent.getExtras();
            if (b == null) {
                return;
            }

            NetworkInfo info = (NetworkInfo) b.get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                // A null info, or one without an available connection, ends the call without
                // sending mail.
                if (MotorolaController.isConnectionAvailable(info)) {
                    if (Email.DEBUG) {
                        Log.d("Email", "ConnectivityChangeBroadcastReceiver.onReceive() : "
                                + info.getTypeName() + " CONNECTED - starting MailService");
                    }
                    MailService.actionSendPendingMail(context,
                            1152921504606846976L);
                }
            }
        } finally {
            cpu.releaseCpu(TAG);
        }
    }
}
