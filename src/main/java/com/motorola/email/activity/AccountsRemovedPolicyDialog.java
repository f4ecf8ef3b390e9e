/*
 * Shows a one-time, non-cancelable notice that non-EAS accounts were removed, gated by a
 * preference flag. The static entry point clears that flag before showing the fragment, so
 * repeated calls show the notice only once per time the flag is set.
 */
package com.motorola.email.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.motorola.email.MotorolaPreferences;
import com.motorola.email.R;

public class AccountsRemovedPolicyDialog extends DialogFragment {

    public static void showAccountsRemovedPolicyDialog(Activity activity) {
        MotorolaPreferences motorolaPreferences = MotorolaPreferences.getPreferences(activity);
        if (motorolaPreferences.shouldNotifyNonEasAccountsRemoved()) {
            // The flag is cleared before the dialog is shown, so a second call made while this one
            // is still open, or any later call, finds it false and shows nothing.
            motorolaPreferences.setNonEasAccountRemovedNotificationRequired(false);
            AccountsRemovedPolicyDialog dialogFragment = AccountsRemovedPolicyDialog.newInstance();
            dialogFragment.show(activity.getFragmentManager(), "AccountsRemovedPolicyDialog");
        }
    }

    public static AccountsRemovedPolicyDialog newInstance() {
        return new AccountsRemovedPolicyDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fragment and the builder are both made non-cancelable, so neither back nor an
        // outside tap closes the notice; only the OK button does.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(R.string.accounts_listfragment_secpolicy_removednon_eas_account)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.account_information)
                .setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismissing the fragment also removes it from the fragment manager, not
                        // just the dialog window.
                        dismiss();
                    }
                })
                .create();
    }
}
