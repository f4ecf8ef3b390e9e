/*
 * Builds a cancelable alert dialog fragment about list gestures. Its Configure button dismisses
 * the dialog and opens the email list gesture settings screen, and its Dismiss button only closes
 * the dialog.
 */
package com.motorola.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.android.email.R;
import com.android.email.activity.MessageListFragment;
import com.android.email.activity.setup.AccountSettings;
import com.motorola.email.utils.ThemeUtils;

public class MessageListGestureTipDialog extends DialogFragment {

    /**
     * Records the list fragment as the target with request code 0. The dialog itself never reads
     * the target back.
     */
    public static MessageListGestureTipDialog newInstance(MessageListFragment target) {
        MessageListGestureTipDialog dialog = new MessageListGestureTipDialog();
        dialog.setTargetFragment(target, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setMessage(R.string.motorola_message_list_gesture_learn_more_dialog_message)
                .setIcon(ThemeUtils.getResourceId(getActivity(), R.attr.gestures_email_list_tip_dialog))
                .setTitle(R.string.motorola_message_list_gesture_learn_more_dialog_title)
                .setPositiveButton(R.string.motorola_gesture_learn_more_dialog_form_buttons_configure,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The dialog is dismissed first, then the settings screen is
                                // opened from the hosting activity, so the dialog does not stay
                                // behind on return.
                                dismiss();
                                AccountSettings.actionEmailListGestureSettings(getActivity());
                            }
                        })
                .setNegativeButton(R.string.motorola_gesture_learn_more_dialog_form_buttons_dismiss,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dismiss();
                            }
                        }).create();
    }
}
