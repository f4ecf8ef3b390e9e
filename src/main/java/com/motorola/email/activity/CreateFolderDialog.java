/*
 * Asks for a folder name in a dialog and, on OK, runs a folder-creation task with that name. The
 * task reports success to a Callback only when its result code is 1. The task is built by the
 * three-argument constructor and kept in a static field, so the OK handler runs whichever task was
 * created last; the no-argument constructor leaves that field as it is. The OK button starts
 * disabled and is enabled only while the text field holds text.
 */
package com.motorola.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.motorola.email.R;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Mailbox;

public class CreateFolderDialog extends DialogFragment {
    /**
     * Static, so the task is shared by every instance of this dialog and outlives any single one.
     */
    private static FolderActionsTask.CreateFolder mTask;
    
    public interface Callback {
        public void onSuccess();
    }

    public CreateFolderDialog(final Account account, final Mailbox folderTo,
            final Callback callback) {
        // Each construction replaces the shared task, along with its account, target folder and
        // callback.
        mTask = new CreateFolderTask(account, folderTo, callback);
    }

    /** Named, since the fragment manager adds only public static fragment classes. */
    public static class CreateFolderTask extends FolderActionsTask.CreateFolder {
        private final Callback mCallback;

        public CreateFolderTask(Account account, Mailbox folderTo, Callback callback) {
            super(account, folderTo);
            mCallback = callback;
        }

        @Override
        protected void onPostExecute(Integer error) {
            super.onPostExecute(error);
            // A result code of 1 is the only one that triggers onSuccess; any other code reaches
            // only the superclass handling.
            if (error == 1) {
                mCallback.onSuccess();
            }
        }
    }
 
    /**
     * The fragment manager needs a public no-argument constructor to recreate the dialog. This one
     * leaves mTask untouched.
     */
    public CreateFolderDialog() {
        
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.create_new_folder_title);

        // Set an EditText view to get user input
        final EditText input = new EditText(context);
        alert.setView(input);

        alert.setPositiveButton(R.string.okay_action,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        // The OK button is enabled only while the field is non-empty, so the name
                        // passed here is never empty.
                        mTask.execute(getFragmentManager(), input.getText()
                                .toString());
                    }
                });

        alert.setNegativeButton(R.string.cancel_action,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        // Canceled
                    }
                });

        final Dialog dialog = alert.create();
        // The listener runs once the dialog is shown, since that is when getButton can return the
        // OK button.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                final Button mPositiveButton = ((AlertDialog) dialog)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                // Starts disabled because the text field starts empty.
                mPositiveButton.setEnabled(false);

                // beforeTextChanged disables the button, then onTextChanged and afterTextChanged
                // re-enable it if text remains. The net effect after each edit is that the button
                // is enabled exactly when the field is non-empty. For example, typing "a" enables
                // it, and deleting that "a" disables it again.
                input.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {
                        if (!TextUtils.isEmpty(s)) {
                            mPositiveButton.setEnabled(true);
                        } else {
                            mPositiveButton.setEnabled(false);
                        }

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {
                        mPositiveButton.setEnabled(false);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!TextUtils.isEmpty(s)) {
                            mPositiveButton.setEnabled(true);
                        } else {
                            mPositiveButton.setEnabled(false);
                        }
                    }
                });

            }
        });

        // Outside touches do not close the dialog, though back still cancels it.
        dialog.setCanceledOnTouchOutside(false);
        
        return dialog;
    }
}
