/*
 * Uses the platform OK and Cancel strings as button labels and passes the framework's close
 * callback on to at most one listener. A later setListener call replaces the earlier listener.
 * With none set, closing does only the framework's own handling.
 */
package com.motorola.email.activity.setup;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A preference that asks a question with OK and Cancel, and tells its listener the answer.
 */
public class OkCancelDialogPreference extends DialogPreference {
    /**
     * Receives true when the positive (OK) button closed the dialog, and false for any other way
     * of closing it.
     */
    public interface Listener {
        void onDialogClosed(boolean okClicked);
    }

    private Listener mListener;

    public OkCancelDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The framework's close handling finishes before the listener runs.
        super.onDialogClosed(positiveResult);
        if (mListener != null) {
            mListener.onDialogClosed(positiveResult);
        }
    }
}
