/*
 * Limits how often a CursorLoader reloads. A content change that comes within mTimeout ms of the
 * last reload is deferred to the end of that window, and any further change in the window replaces
 * the pending reload instead of adding another.
 */
package com.android.email.data;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A CursorLoader that reloads at most once per interval however often its content changes, so a
 * sync that writes many rows does not reload the list for each row.
 */
public class ThrottlingCursorLoader extends CursorLoader {
    public static final int DEFAULT_TIMEOUT = 500;

    /**
     * Posts to the main looper, so a deferred reload runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mTimeout;
    /**
     * Uptime of the last reload; it starts at 0, so the first change reloads at once.
     */
    private long mLastLoad;
    private final Runnable mReload = new Runnable() {
        @Override
        public void run() {
            mLastLoad = SystemClock.uptimeMillis();
            ThrottlingCursorLoader.super.onContentChanged();
        }
    };

    public ThrottlingCursorLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        this(context, uri, projection, selection, selectionArgs, sortOrder, DEFAULT_TIMEOUT);
    }

    public ThrottlingCursorLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, int timeout) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        mTimeout = timeout;
    }

    @Override
    public void onContentChanged() {
        mHandler.removeCallbacks(mReload);
        // Example with the 500 ms default: a reload at 10000 followed by a change at 10200 gives a
        // wait of 300, so the reload is posted for 10500.
        final long wait = mLastLoad + mTimeout - SystemClock.uptimeMillis();
        if (wait <= 0) {
            mReload.run();
        } else {
            mHandler.postAtTime(mReload, mLastLoad + mTimeout);
        }
    }

    @Override
    protected void onReset() {
        // Cancels a pending reload so it cannot fire after the loader is reset.
        mHandler.removeCallbacks(mReload);
        super.onReset();
    }
}
