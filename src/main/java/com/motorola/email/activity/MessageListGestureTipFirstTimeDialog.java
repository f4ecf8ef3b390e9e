/*
 * Offers a one-time prompt, shown by the list, that suggests setting up email list gestures. A
 * preference flag decides whether it appears, and the flag is switched off the first time it does.
 * The dialog cannot be cancelled. Configure dismisses it and opens gesture settings, and Dismiss
 * only closes it.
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
import com.motorola.email.MotorolaPreferences;
import com.motorola.email.utils.ThemeUtils;

public class MessageListGestureTipFirstTimeDialog extends DialogFragment {

    public static void showGesturesFirstTimeTipDialog(MessageListFragment target) {
        MotorolaPreferences motorolaPreferences = MotorolaPreferences.getPreferences(target
                .getActivity());
        // The flag is cleared before the fragment is shown, so a later call skips the dialog even
        // if this show never completes.
        if (motorolaPreferences.shouldShowEmailListGesturesTipFirstTime()) {
            motorolaPreferences.disableShowEmailListGesturesTipFirstTime();
            MessageListGestureTipFirstTimeDialog dialogFragment = MessageListGestureTipFirstTimeDialog
                    .newInstance(target);
            dialogFragment.show(target.getFragmentManager(),
                    "EmailListGesturesTipFirstTime");
        }
    }
    
    public static MessageListGestureTipFirstTimeDialog newInstance(MessageListFragment target) {
        MessageListGestureTipFirstTimeDialog dialog = new MessageListGestureTipFirstTimeDialog();
        dialog.setTargetFragment(target, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fragment-level setting is needed as well as the builder's, because DialogFragment
        // applies its own cancelable flag to the dialog it hosts. This blocks both the back key
        // and touches outside the dialog.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(
                        R.string.motorola_message_list_gesture_first_time_enable_dialog_message)
                .setIcon(ThemeUtils.getResourceId(getActivity(), R.attr.gestures_email_list_tip_dialog))
                .setTitle(R.string.motorola_message_list_gesture_first_time_enable_dialog_title)
                .setPositiveButton(R.string.motorola_gesture_learn_more_dialog_form_buttons_configure,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dismiss();
                                // Dismissal happens before opening settings, matching the
                                // learn-more dialog's Configure handling.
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
