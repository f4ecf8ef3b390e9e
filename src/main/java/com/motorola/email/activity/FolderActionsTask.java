/*
 * Base for folder create, delete and rename operations run as an AsyncTaskFragment. onPreExecute
 * shows a shared progress dialog, and doInBackground checks connectivity before calling the
 * subclass's doAction with the first parameter. onPostExecute hides the dialog and turns the
 * integer result into a toast. Result 1 is success and also asks for a user-requested refresh of
 * the account's mailbox list. 2 means the folder already exists, -2 means no data connection and
 * anything else is a general error. Subclasses supply only doAction and getSuccessString.
 */
package com.motorola.email.activity;

import android.app.FragmentManager;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.email.Controller;
import com.android.email.RefreshManager;
import com.motorola.email.R;
import com.motorola.email.controller.MotorolaController;
import com.motorola.email.utils.AsyncTaskFragment;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Mailbox;
import com.motorola.motoemail.Email;

public abstract class FolderActionsTask extends AsyncTaskFragment<String, Integer, Integer> {

    /**
     * A local code chosen apart from the 1 and 2 results that onPostExecute handles.
     */
    private static final Integer NO_DATA_CONNECTION = -2;

    /**
     * Shared tag that lets showProgressDialog and dismissProgressDialog find the same dialog
     * instance.
     */
    private static final String PROGRESS_DIALOG_TAG = "FolderActionsTask.ProgressDialog";

    protected String mParam;

    protected Account mAccount;

    protected Mailbox mMailbox;

    public FolderActionsTask(Account account, Mailbox mailbox) {
        mAccount = account;
        mMailbox = mailbox;
    }

    @Override
    protected void onPreExecute() {
        showProgressDialog();
    }

    @Override
    protected Integer doInBackground(String... param) {
        // Without a connection the action is never attempted, and mParam stays unset.
        if (!MotorolaController.getInstance(getActivity()).isConnectionAvailable()) {
            return NO_DATA_CONNECTION;
        }
        // At least one argument must be passed; execute with (String) null gives a one-element
        // array holding null, which is what DeleteFolder receives.
        mParam = param[0];
        return doAction(param[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        dismissProgressDialog();
        // Success refreshes the account's mailbox list so the change shows up, then shows the
        // subclass's message.
        if (result == 1) {
            RefreshManager refreshManager = RefreshManager.getInstance(getActivity());
            refreshManager.refreshMailboxListRequestedByUser(mAccount.mId);
            Toast.makeText(getActivity(), getSuccessString(), Toast.LENGTH_SHORT).show();
        } else if (result == 2) {
            Toast.makeText(getActivity(), R.string.folder_creation_already_exists,
                    Toast.LENGTH_LONG).show();
            if (Email.DEBUG) {
                Log.e("Email", "Error executing folder action: The folder already exists");
            }
        } else if (result == NO_DATA_CONNECTION) {
            Toast.makeText(getActivity(), R.string.no_data_connection, Toast.LENGTH_LONG).show();
            if (Email.DEBUG) {
                Log.e("Email", "Error executing folder action: No data connection.");
            }
        } else {
            Toast.makeText(getActivity(), R.string.general_error, Toast.LENGTH_LONG).show();
            if (Email.DEBUG) {
                Log.e("Email", "Error executing folder action: code " + result);
            }
        }
    }

    private void showProgressDialog() {
        FragmentManager fm = getFragmentManager();
        // An existing progress dialog with this tag is reused so repeated runs do not stack
        // dialogs.
        FolderProgressDialogFragment progress = (FolderProgressDialogFragment) fm.findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (progress == null) {
            progress = new FolderProgressDialogFragment();
            progress.show(fm, PROGRESS_DIALOG_TAG);
        }
    }

    private void dismissProgressDialog() {
        FragmentManager fm = getFragmentManager();
        FolderProgressDialogFragment progress = (FolderProgressDialogFragment) fm.findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (progress != null) {
            progress.dismiss();
        }
    }

    protected abstract int doAction(String param);

    protected abstract CharSequence getSuccessString();

    public static class DeleteFolder extends FolderActionsTask {
        public DeleteFolder(Context context, Account account, Mailbox mailbox) {
            super(account, mailbox);
        }

        @Override
        protected int doAction(String param) {
            if (Email.DEBUG) {
                Log.e("Email", "Deleting folder");
            }
            Controller controller = Controller.getInstance(getActivity());
            // The Controller's return code becomes the task result that onPostExecute interprets;
            // the parameter is not used.
            return controller.deleteFolder(getActivity(), mAccount.mId, mMailbox.mId, true);
        }

        @Override
        protected CharSequence getSuccessString() {
            return getActivity().getString(R.string.folder_deletion_success);
        }
    }

    public static class CreateFolder extends FolderActionsTask {
        public CreateFolder(Account account, Mailbox mailbox) {
            super(account, mailbox);
        }

        @Override
        protected int doAction(String param) {
            if (Email.DEBUG) {
                Log.e("Email", "Creating folder name=" + param + " under folder "
                        + (mMailbox != null ? mMailbox.mDisplayName : "null"));
            }
            Controller controller = Controller.getInstance(getActivity());
            // With no mailbox the parent id falls back to -1, and the typed name in param becomes
            // the new folder's name.
            return controller.addFolder(getActivity(), mAccount.mId, mMailbox != null ? mMailbox.mId : -1, param,
                    1);
        }

        @Override
        protected CharSequence getSuccessString() {
            return getActivity().getString(R.string.folder_creation_success);
        }
    }

    public static class RenameFolder extends FolderActionsTask {
        public RenameFolder(Account account, Mailbox mailbox) {
            super(account, mailbox);
        }

        @Override
        protected int doAction(String param) {
            if (Email.DEBUG) {
                Log.e("Email", "Executing folder rename newName=" + param);
            }
            Controller controller = Controller.getInstance(getActivity());
            // Renames the stored mailbox to param; the Controller's return code is passed through
            // as the result.
            return controller.renameFolder(getActivity(), mAccount.mId, mMailbox.mId, param);
        }

        @Override
        protected CharSequence getSuccessString() {
            return getActivity().getString(R.string.folder_renaming_success);
        }
    }
}
