/*
 * Hosts one confirmation dialog, chosen by an int extra that createIntent stores under the key
 * onCreate reads. For REMOVE_POP_IMAP_ACCOUNTS_DIALOG it shows NonEasAccountRemovalDialog.
 * Confirming starts RemoveNonEasAccountsTask, which asks SecurityPolicy to delete non-EAS accounts
 * off the main thread. Any dismissal finishes the activity, and any other id finishes it at once.
 */
package com.motorola.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.android.common.R;
import com.android.email.SecurityPolicy;

public class ShowDialogActivity extends Activity {


    private static final String DIALOG = "dialog";
    public static final int REMOVE_POP_IMAP_ACCOUNTS_DIALOG = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int id = getIntent().getExtras().getInt("dialog", -1);

        FragmentManager fm = getFragmentManager();
        // The result is set to OK before any choice is made, so the caller gets OK whether the
        // user confirms or cancels.
        setResult(RESULT_OK);

        switch (id) {
            case REMOVE_POP_IMAP_ACCOUNTS_DIALOG:
                NonEasAccountRemovalDialog removePopImapDialog =
                        new NonEasAccountRemovalDialog();
                // The FragmentManager restores a shown dialog when the activity is recreated, so
                // the tag check keeps a second copy from being added.
                if (fm.findFragmentByTag("remove_pop_imap_accounts") == null) {
                    removePopImapDialog.show(fm, "remove_pop_imap_accounts");
                }
                break;
            default:
                finish();
                // Ignore
                break;
        }
    }

    public static class NonEasAccountRemovalDialog extends DialogFragment implements
            DialogInterface.OnClickListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setCancelable(true);
            b.setTitle(R.string.motorola_pop_imap_not_allowed_warning_title);
            b.setIconAttribute(android.R.attr.alertDialogIcon);
            b.setMessage(R.string.motorola_pop_imap_not_allowed_removal_warning_message);
            b.setPositiveButton(R.string.okay_action, this);
            b.setNegativeButton(R.string.cancel_action, this);
            return b.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    new RemoveNonEasAccountsTask(getActivity()).execute();
                    break;
            }
            // Both buttons dismiss the dialog; cancelling with the back key also ends in
            // onDismiss.
            dismiss();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Finishing here ends the activity however the dialog closes. A removal task that has
            // started keeps running, since it holds only the application context.
            getActivity().finish();
            super.onDismiss(dialog);
        }
    }

    private static class RemoveNonEasAccountsTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;

        public RemoveNonEasAccountsTask(Context context) {
            // The application context outlives the activity, which finishes right after the task
            // is started.
            mContext = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            SecurityPolicy.getInstance(mContext).deleteNonEasAccounts(mContext);
            return null;
        }
    }

    public static Intent createIntent(Context ctx, int dialog) {
        Bundle extras = new Bundle();
        Intent intent = new Intent(ctx, ShowDialogActivity.class);
        // DIALOG matches the "dialog" key read in onCreate; an id that onCreate does not handle
        // just finishes the activity.
        extras.putInt(DIALOG, dialog);
        intent.putExtras(extras);
        return intent;
    }
}
