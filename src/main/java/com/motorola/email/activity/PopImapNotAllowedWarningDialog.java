package com.motorola.email.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.android.email.R;

/**
 * Warning dialog telling the user that POP/IMAP accounts are not allowed.
 * 
 * Usage:
 * 1) Call newInstance() to create a dialog object.
 * 2) Call show() on it using the fragment manager.
 * 3) Catch the result inside the callback method implemented by the target fragment or activity.
 */
public class PopImapNotAllowedWarningDialog extends DialogFragment 
        implements DialogInterface.OnClickListener {

    /**
     * Create a blank dialog object
     * @param callbackFragment the target fragment to place the callback result
     */
    public static PopImapNotAllowedWarningDialog newInstance(Fragment callbackFragment) {
        PopImapNotAllowedWarningDialog dialog = new PopImapNotAllowedWarningDialog();
        if (callbackFragment != null) {
            dialog.setTargetFragment(callbackFragment, 0);
        }
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        // The context is cast to Activity, so this must run while attached to an activity.
        final Resources res = ((Activity)context).getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(res.getString(R.string.pop_imap_not_allowed_warning_dialog_title))
               .setIconAttribute(android.R.attr.alertDialogIcon)
               .setMessage(R.string.pop_imap_not_allowed_warning_dialog_message)
               .setNegativeButton(R.string.cancel_action, this)
               .setPositiveButton(R.string.okay_action, this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the two buttons report back. Cancelling with back calls neither callback, and other
        // button codes are ignored.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                getCallback().onPopImapNotAllowedWarningDialogOkPressed();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                getCallback().onPopImapNotAllowedWarningDialogCancelPressed();
                break;
        }
    }

    private Callback getCallback() {
        final Fragment targetFragment = getTargetFragment();
        // The target fragment is used if one is set, otherwise the activity. Whichever is used
        // must implement Callback, or the cast throws ClassCastException.
        return targetFragment != null ? (Callback) targetFragment : (Callback) getActivity();
    }

    public interface Callback {
        // When the user presses OK or Cancel in the warning dialog.
        void onPopImapNotAllowedWarningDialogOkPressed();
        void onPopImapNotAllowedWarningDialogCancelPressed();
    }
}
