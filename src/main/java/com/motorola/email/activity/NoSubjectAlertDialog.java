package com.motorola.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.android.email.R;

/**
 * Warning dialog is displayed when the user attemps to send a message without a subject line.
 *
 * Usage:
 * 1) Call newInstance() to create a dialog object.
 * 2) Call show() on it using the fragment manager.
 * 3) Catch the result inside the callback method implemented by the target fragment or activity.
 */
public class NoSubjectAlertDialog extends DialogFragment {

    /**
     * Create a blank dialog object
     * @param callbackFragment the target fragment to place the callback result
     */
    public static NoSubjectAlertDialog newInstance(Fragment callbackFragment) {
        NoSubjectAlertDialog alert = new NoSubjectAlertDialog();
        // Without a target fragment, getCallback falls back to the hosting activity.
        if (callbackFragment != null) {
            alert.setTargetFragment(callbackFragment, 0);
        }
        return alert;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.no_subject_alert_dialog_title);
        alert.setMessage(R.string.no_subject_alert_dialog_description);
        alert.setPositiveButton(R.string.send_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Only Send reports back. Edit just closes the dialog so the user can keep
                // editing.
                getCallback().onClickToSendWithoutSubject();
            }
        });
        alert.setNegativeButton(R.string.edit_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        return alert.create();
    }

    /**
     * The target fragment is used if one is set, otherwise the activity. Whichever is used must
     * implement AlertCallback, or the cast throws ClassCastException.
     */
    private AlertCallback getCallback() {
        final Fragment targetFragment = getTargetFragment();
        return targetFragment != null ? (AlertCallback) targetFragment : (AlertCallback) getActivity();
    }

    public interface AlertCallback {
        // When the user decides to send the message without having a subject line.
        void onClickToSendWithoutSubject();
    }
}
