/*
 * Intents arrive on the IntentService worker thread one at a time. The wake lock is created once
 * in onCreate, taken before each intent and released after it. Only the add, delete and sync
 * adapter actions reach SncAdapter; other actions are ignored.
 */
package com.motorola.huxemail.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/**
 * Passes SNC adapter requests on to SncAdapter while holding a wake lock.
 */
public class SncAdapterService extends IntentService{

    //Acquires wake lock first and releases it once processing is completed.
    private PowerManager.WakeLock mWakeLock;

    public SncAdapterService() {
        super("SncAdapterService");
        // With redelivery on, the system restarts the service with the same intent if its process
        // is killed before onHandleIntent returns.
        setIntentRedelivery(true);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        createWakeLock();
    }

    private synchronized void createWakeLock() {
        if (mWakeLock == null) {
            PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "SncAdapterService");
            // Not reference counted, so a single release frees the lock however many times it was
            // acquired.
            mWakeLock.setReferenceCounted(false);
        }
    }

    private synchronized void acquireWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }
    }

    private synchronized void releaseWakeLock() {
        // The isHeld check avoids releasing a lock that is not currently held.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        acquireWakeLock();
        Log.i("SncAdapterReceiver", "Send intent to HuxImapService : "+ intent.getAction());
        String action = intent.getAction();
        if ("com.motorola.huxemail.ADAPTER_SERVICE_ADD_ACCOUNT".equals(action)
                || "com.motorola.huxemail.ADAPTER_SERVICE_DELETE_ACCOUNT".equals(action)
                || "com.motorola.huxemail.ADAPTER_SERVICE_SYNC_EMAILS".equals(action)){
            SncAdapter.processRequest(getApplicationContext(), intent);
        }
        releaseWakeLock();
    }

}
