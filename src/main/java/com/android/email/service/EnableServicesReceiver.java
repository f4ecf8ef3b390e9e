package com.android.email.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.motoemail.Email;

/**
 * Receives com.android.email.service.ENABLE_SERVICES, which the cloud client sends after adding
 * the first account to the provider itself, and turns the mail services on as setup does.
 */
public class EnableServicesReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Email.setServicesEnabledAsync(context.getApplicationContext());
    }
}
