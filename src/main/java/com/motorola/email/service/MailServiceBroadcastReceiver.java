/*
 * Forwards every broadcast it receives to MailService by retargeting the same intent, which keeps
 * its action and extras. It then asks CpuPowerManager for a weak CPU hold.
 */
package com.motorola.email.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.email.service.MailService;
import com.motorola.email.CpuPowerManager;

public class MailServiceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        CpuPowerManager sCPU =
            CpuPowerManager.getInstance(context);

        intent.setClass(context, MailService.class);
        context.startService(intent);
        sCPU.acquireWeakCpu();
    }

}
