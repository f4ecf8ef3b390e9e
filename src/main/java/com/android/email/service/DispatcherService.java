package com.android.email.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Runs each delivered intent on one background thread, one at a time in arrival order. Delayed
 * messages can be rescheduled or cancelled by their what value.
 */
public abstract class DispatcherService extends Service {
    private final String mName;
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    private HandlerThread mThread;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent(msg.what, (Intent)msg.obj);
        }
    }

    public DispatcherService(String name) {
        super();
        mName = name;
    }

    /**
     * Prepare worker thread, return true if succeed.  false if failed.
     */
    private boolean prepareWorkerThread() {
        boolean rc = true;
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        if ((mThread == null) || !mThread.isAlive()) {
            mThread = new HandlerThread("DispatcherService[" + mName + "]");
            mThread.start();

            // getLooper() blocks until the new thread has prepared its looper, and returns null if
            // the thread is no longer alive. That null case is the failure handled below.
            mServiceLooper = mThread.getLooper();
            if (mServiceLooper != null) {
                mServiceHandler = new ServiceHandler(mServiceLooper);
            } else {
                mThread.quit();
                mThread = null;
                mServiceHandler = null;
                rc = false;
            }
        }
        return rc;
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, int startId) {
        // This method is called every time an intent is delivered.

        // Check thread/looper/handler
        if (!prepareWorkerThread() || (mServiceHandler == null)) {
            stopSelf();
            return START_STICKY;
        }

        // Send command to the worker thread
        sendIntent(0, intent);

        return START_STICKY; // restart if service is killed
    }

    @Override
    public void onDestroy () {
        releaseThread();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported.
        return null;
    }

    /**
     * The core service method.  Runs on the worker thread.
     */
    protected abstract void onHandleIntent(int what, Intent intent);

    /**
     * Send an intent to {@link #onHandleIntent(int, Intent)} with a specified "what" value.
     * @param what value to appear as {@code what} on {@code onHandleIntent()}
     */
    protected void sendIntent(int what, Intent intent) {
        if (mServiceHandler != null) {
            // Every intent from onStartCommand goes out with what 0, so cancelIntent(0) also drops
            // start intents that are still queued.
            Message msg = mServiceHandler.obtainMessage(what, intent);
            mServiceHandler.sendMessage(msg);
        }
    }

    /**
     * Schedule to send an intent to {@link #onHandleIntent(int, Intent)} with a specified what value
     * @param what value to appear as {@code what} on {@code onHandleIntent()}
     */
    protected void sendIntentDelayed(int what, Intent intent, long delayMillis) {
        if (mServiceHandler != null) {
            Message msg = mServiceHandler.obtainMessage(what, intent);
            mServiceHandler.sendMessageDelayed(msg, delayMillis);
        }
    }

    /**
     * Cancel an intent specified by {@code what} and sent by {@link #sendIntentDelayed(int, Intent, long)}
     */
    protected void cancelIntent(int what) {
        if (mServiceHandler != null) {
            mServiceHandler.removeMessages(what);
        }
    }

    private void releaseThread() {
        if (mServiceLooper != null) {
            // Quitting drops any messages still queued, including delayed ones.
            mServiceLooper.quit();
        }
    }
}
