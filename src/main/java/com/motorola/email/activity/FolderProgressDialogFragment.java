/*
 * Builds the indeterminate wait dialog that FolderActionsTask shows while a folder operation runs;
 * touches outside do not dismiss it.
 */
package com.motorola.email.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import com.motorola.email.R;

public class FolderProgressDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        ProgressDialog dlg = new ProgressDialog(context);
        dlg.setIndeterminate(true);
        dlg.setTitle(R.string.dialog_title_include_text);
        // The cast assumes the fragment is hosted by an Activity, which getActivity guarantees
        // while attached.
        dlg.setMessage(((Activity)context).getString(R.string.general_wait));
        dlg.setCanceledOnTouchOutside(false);
        return dlg;
    }
}
