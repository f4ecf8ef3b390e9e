/*
 * Shows a non-cancelable, indeterminate spinner with the search-submitting message. It cannot
 * close itself, so the code that shows it must dismiss it.
 */
package com.motorola.email.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.android.email.R;

public class ProgressDialogFragment extends DialogFragment {
    public ProgressDialogFragment() {
        // The constructor sets this so the back key cannot cancel it.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        ProgressDialog dlg = new ProgressDialog(context);
        dlg.setMessage(((Activity)context).getString(
                R.string.search_submitting_results));
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.setIndeterminate(true);
        return dlg;
    }
}
