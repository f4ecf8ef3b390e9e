package com.motorola.hux.sncclient.services;

import android.app.IntentService;
import android.content.Intent;

import com.motorola.hux.sncclient.db.SnCDBAdapter;

/**
 * Can only be used to create intent services, which needs Data base handle.
 *
 */
public abstract class SncBasicIntentService extends IntentService {
    public static final String TAG = "SncIntentService";
    protected SnCDBAdapter mAdapter;

    public SncBasicIntentService(String name) {
        super(name);
    }

    /**
     * mAdapter is set here, so subclasses must call super.onCreate before using it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Get the Db adapter
        mAdapter = SnCDBAdapter.getInstance(getApplicationContext());
    }

    /**
     * Subclasses call this first so the database is loaded before they query mAdapter.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Load Db
        mAdapter.loadDb(this, true);
    }
}
