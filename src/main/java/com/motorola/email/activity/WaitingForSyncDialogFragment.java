/*
 * Shows a cancelable progress dialog asking the user to wait for a sync, with a button that opens
 * account settings. Cancelling the dialog finishes the hosting activity. A dismiss only logs, so
 * leaving through the settings button keeps the activity alive underneath.
 */
package com.motorola.email.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.android.email.activity.setup.AccountSettings;
import com.android.emailcommon.Logging;
import com.motorola.email.utils.ThemeUtils;
import com.motorola.motoemail.Email;
import com.motorola.motoemail.R;

public class WaitingForSyncDialogFragment extends DialogFragment {

    public static WaitingForSyncDialogFragment newInstance() {
        return new WaitingForSyncDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Email.DEBUG && Logging.DEBUG_LIFECYCLE) {
            Log.d("Email", "WaitingForSyncDialog onCreateDialog...");
        }
        ProgressDialog dialog = new ProgressDialog(getActivity(),
                ThemeUtils.getAlertDialogTheme(getActivity()));
        // Cancelable, so Back routes through onCancel below and closes the activity.
        dialog.setCancelable(true);
        dialog.setMessage(getString(R.string.wait_for_sync_first_message));
        dialog.setTitle(R.string.wait_for_sync_title);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.settings_action),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This is dismiss, not cancel, so onCancel does not run and the activity
                        // is not finished before settings open.
                        dialog.dismiss();
                        AccountSettings.actionSettings(getActivity(), -1);
                    }
                });
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (Email.DEBUG && Logging.DEBUG_LIFECYCLE) {
            Log.d("Email", "WaitingForSyncDialog onCancel...");
        }
        super.onCancel(dialog);
        // Finishing here leaves nothing waiting behind a closed dialog.
        getActivity().finish();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (Email.DEBUG && Logging.DEBUG_LIFECYCLE) {
            Log.d("Email", "WaitingForSyncDialog onDismiss...");
        }
    }
}
