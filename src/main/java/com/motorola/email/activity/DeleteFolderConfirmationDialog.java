/*
 * Asks the user to confirm deleting a folder. OK executes the stored DeleteFolder task with the
 * fragment manager and a single null parameter, and Cancel just closes the dialog.
 */
package com.motorola.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import com.motorola.email.R;

public class DeleteFolderConfirmationDialog extends DialogFragment {

    /**
     * Static, so an instance re-created through the no-argument constructor still sees the last
     * task passed to the other constructor.
     */
    private static FolderActionsTask.DeleteFolder mTask;

    public DeleteFolderConfirmationDialog(FolderActionsTask.DeleteFolder task) {
        mTask = task;
    }

    public DeleteFolderConfirmationDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.alert_dialog_title);
        builder.setMessage(R.string.alert_dialog_body);
        builder.setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (mTask != null) {
                    mTask.execute(getFragmentManager(), (String)null);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel_action, null);

        AlertDialog dialog = builder.create();
        // Touches outside the dialog do not dismiss it, so only the two buttons close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
