/*
 * Receives broadcasts and logs each action, then forwards only the add-account and delete-account
 * adapter actions to SncAdapter.processRequest, which gets the same context and intent; other
 * actions are dropped.
 */
package com.motorola.huxemail.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SncAdapterReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("SncAdapterReceiver", "Send intent to HuxImapService : " + intent.getAction());
        String action = intent.getAction();
        // Calling equals on the literal means a null action yields false instead of throwing.
        if ("com.motorola.huxemail.ADAPTER_SERVICE_ADD_ACCOUNT".equals(action)
                || "com.motorola.huxemail.ADAPTER_SERVICE_DELETE_ACCOUNT".equals(action)) {
            SncAdapter.processRequest(context, intent);
        }
    }
}
