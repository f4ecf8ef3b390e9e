package com.motorola.email.provider;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Wraps database opening with retries: getWritableDatabase keeps calling the framework method
 * until it succeeds, sleeping between failures, and rethrows the first failure once retries run
 * out or the thread is interrupted.
 */
public abstract class MotorolaSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = MotorolaSQLiteOpenHelper.class.getSimpleName();

    public MotorolaSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public MotorolaSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        Log.w(TAG, getDatabaseName());

        SQLiteDatabase ret = null;
        Throwable throwable = null;
        int attempts = 0;
        // At most 20 failed attempts with a 250 ms pause after each, so a database that never
        // opens blocks the caller for roughly five seconds, and synchronized keeps other callers
        // waiting meanwhile.
        while (ret == null && attempts < 20) {
            try {
                ret = super.getWritableDatabase();
            } catch (Throwable t) {
                // Only the first failure is kept for rethrowing; later ones are just logged.
                if (throwable == null) throwable = t;
                attempts += 1;
                String msg = t.getMessage();
                Log.w(TAG, "Exception while fetching " + getDatabaseName() + ". Current attempt: " + attempts
                        + ". " + t.getClass().getName() + (msg == null ? "" : ": " + msg));
                // An interrupt stops the retries and keeps the thread's interrupted status.
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        if (ret == null) {
            // Runtime exceptions are rethrown as they are, while errors and checked throwables get
            // wrapped, so callers only ever see unchecked exceptions.
            if (throwable instanceof RuntimeException)
                throw (RuntimeException) throwable;
            else if (throwable != null)
                throw new RuntimeException(throwable);
        }

        return ret;
    }

}
