/*
 * Runs a check before attachments are downloaded: it splits the attachment details passed in its
 * arguments into parallel lists, sums their sizes and asks DataSaverHelper, on a background task,
 * for settings for that total, the first attachment's account and the mode carried in the target
 * request code. If the settings have a nonzero active policy, it shows a UserChoiceDialog.
 * Otherwise it pops the back stack and reports result 0 straight away. The dialog's buttons and
 * its cancel path call back into the fragment, which turns the policy and the choice into a result
 * code. That code and the attachment list go to whichever target fragment or activity implements
 * Callback. mState keeps the pending outcome so onResume can replay it if the fragment was
 * detached when the task finished.
 */
package com.motorola.email.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.motorola.email.datasaver.DataSaverHelper;
import com.motorola.email.datasaver.DataSaverSettings;
import com.motorola.emailcommon.utility.Utility;

import java.util.ArrayList;

public class DataSaverCheckFragment extends Fragment {

    public static final String TAG = DataSaverCheckFragment.class.getSimpleName();

    public final static String ARGS_ATTACHMENT_ID = "attachment_info_id";

    /**
     * Pending outcome: 0 means nothing pending, 1 means the choice dialog should be showing and 2
     * means the check ended without needing a choice.
     */
    private int mState = 0;

    private Context mContext;

    /**
     * Result code reported on the no-dialog path; within this class it is only ever assigned 0.
     */
    private int mUserChoiceFeedback;

    private long mAttachmentTotalSize;

    private long mAttachmentAccountId;

    /**
     * Attachment details from the arguments; the four lists below are derived from it by
     * DataSaverAttachDetails.splitList.
     */
    private ArrayList<DataSaverAttachDetails> mAttachmentList;
    private ArrayList<Long> mAttachmentIdList;
    private ArrayList<Long> mAttachmentSizeList;
    private ArrayList<Long> mAttachmentAccountIdList;
    private ArrayList<Integer> mAttachmentActionList;

    /**
     * Settings from the last finished check, or a placeholder with policy 0; onResume and
     * onUserChoiceDialogResultAgreement both read it.
     */
    private DataSaverSettings mDialogDetails;

    private UserChoiceDialog mUserChoiceDialog;

    /**
     * True from onActivityCreated until onDetach; reportDialog only touches the fragment manager
     * while it is set.
     */
    private boolean mAttached;

    DataSaverCheckTask mDataSaverCheckTask;

    /**
     * The request code doubles as the check mode handed to DataSaverHelper, and the target
     * fragment receives the result if it implements Callback.
     */
    public static DataSaverCheckFragment newInstance(int requestCode,
            ArrayList<DataSaverAttachDetails> attachmentList,
            Fragment target)
    {
        final DataSaverCheckFragment f = new DataSaverCheckFragment();
        f.setTargetFragment(target, requestCode);
        final Bundle b = new Bundle();
        b.putParcelableArrayList(ARGS_ATTACHMENT_ID, attachmentList);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAttachmentList = getArguments().getParcelableArrayList(ARGS_ATTACHMENT_ID);
        // The derived lists are built only for a non-empty list, each pre-sized to the attachment
        // count.
        if((mAttachmentList != null) && (mAttachmentList.size() > 0))  {
            mAttachmentIdList = new ArrayList<Long>(mAttachmentList.size());
            mAttachmentSizeList = new ArrayList<Long>(mAttachmentList.size());
            mAttachmentAccountIdList = new ArrayList<Long>(mAttachmentList.size());
            mAttachmentActionList = new ArrayList<Integer>(mAttachmentList.size());
            DataSaverAttachDetails.splitList(mAttachmentList, mAttachmentIdList,
                        mAttachmentSizeList, mAttachmentAccountIdList, mAttachmentActionList);
        }
        // Retaining the instance keeps the running task and mState across activity re-creation, so
        // the check is not restarted.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAttached = true;
        mContext = getActivity().getApplicationContext();
        // A retained fragment keeps its task, so re-attachment after a rotation skips this block
        // and does not sum the sizes again.
        if (mDataSaverCheckTask == null) {
            final int checkMode = getTargetRequestCode();
            // Example: sizes 1000 and 2500 give a total of 3500 bytes for the whole batch.
            for (long attachmentSize : mAttachmentSizeList) {
                mAttachmentTotalSize += attachmentSize;
            }
            // The first attachment's account stands for the whole batch; the task reads this field
            // rather than its own constructor argument.
            mAttachmentAccountId = mAttachmentAccountIdList.get(0);
            mDataSaverCheckTask = (DataSaverCheckTask) new DataSaverCheckTask(checkMode,
                    mAttachmentTotalSize, mAttachmentAccountId).execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays an outcome that arrived while the fragment was detached, such as a dialog that
        // still has to be shown.
        if (mState != 0) {
            reportDialog(mState, mDialogDetails);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the check through Utility.cancelTaskInterrupt and drops the reference, so a
        // later onActivityCreated would start a fresh task.
        finishCurrentTask();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAttached = false;
    }

    public void finishCurrentTask() {
        Utility.cancelTaskInterrupt(mDataSaverCheckTask);
        mDataSaverCheckTask = null;
    }

    /**
     * Stores the state first so a call made while detached is replayed by onResume. State 2 pops
     * the back stack and notifies the callback, and state 1 shows the choice dialog. Any other
     * value is only stored.
     */
    public void reportDialog(int state, DataSaverSettings details) {
        mState = state;
        if (mAttached) {
            final FragmentManager fm = getFragmentManager();
            if (state == 2) {
                // Clean up
                fm.popBackStack();
                getCallbackTarget().onCheckUserChoiceComplete(mUserChoiceFeedback,
                        mAttachmentList);
            } else if (state == 1) {
                // A dialog already added under this tag, for example one kept across re-creation,
                // is reused instead of adding a second one.
                mUserChoiceDialog = (UserChoiceDialog)fm.findFragmentByTag("UserChoiceDialog");
                if (mUserChoiceDialog == null) {
                    mUserChoiceDialog = UserChoiceDialog.newInstance(this, details);
                    fm.beginTransaction().add(mUserChoiceDialog, "UserChoiceDialog").commit();
                }
            }
        }
    }


    /**
     * Fetches the data-saver settings off the main thread and routes the outcome into reportDialog
     * on the main thread.
     */
    private class DataSaverCheckTask extends AsyncTask<Void, Void, DataSaverSettings> {

        final int mMode;
        final long mAttachmentsSize;

        public DataSaverCheckTask(int mode, long attachmentSize, long accountId) {
            mMode = mode;
            mAttachmentsSize = attachmentSize;

        }

        @Override
        protected DataSaverSettings doInBackground(Void... args) {
            return DataSaverHelper
                    .getDataSaverSettings(mContext, mAttachmentsSize, mAttachmentAccountId, mMode);
        }

        @Override
        protected void onPostExecute(DataSaverSettings result) {
            // A null result or an active policy of 0 means no prompt is needed.
            if ((result != null) &&
                       result.getActivePolicy() != 0) {
                mDialogDetails = result;
                reportDialog(1, result);
            } else {
                // Placeholder settings with policy 0, so later reads of mDialogDetails never see
                // null.
                mDialogDetails = new DataSaverSettings(false,
                        0, null, null, null, null);
                reportDialog(2, mDialogDetails);
                mUserChoiceFeedback = 0;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mDialogDetails = new DataSaverSettings(false,
                    0, null, null, null, null);
            reportDialog(2, mDialogDetails);
            mUserChoiceFeedback = 0;
        }
    }

    /**
     * Resolved by getCallbackTarget, which tries the target fragment first and then the hosting
     * activity.
     */
    public interface Callback {
        public void onCheckUserChoiceComplete(int userChoiceResult,
                final ArrayList<DataSaverAttachDetails> attachDetailList);
    }


    /**
     * Copies the settings' policy and texts into its arguments so the dialog can be rebuilt from
     * the bundle alone. The decision goes back to the target DataSaverCheckFragment.
     */
    public static class UserChoiceDialog extends DialogFragment {
        public static UserChoiceDialog newInstance(DataSaverCheckFragment target,
                DataSaverSettings settings) {
            final UserChoiceDialog fragment = new UserChoiceDialog();
            final Bundle arguments = new Bundle();
            arguments.putInt("UserChoiceDialog.Policy", settings.getActivePolicy());
            arguments.putString("UserChoiceDialog.Title", settings.getTitle());
            arguments.putString("UserChoiceDialog.Message", settings.getMessage());
            arguments.putString("UserChoiceDialog.PositiveMsg", settings.getConsentMessage());
            arguments.putString("UserChoiceDialog.NegativeMsg", settings.getNotConsentMessage());
            fragment.setArguments(arguments);
            fragment.setTargetFragment(target, 0);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getActivity();
            final Bundle arguments = getArguments();
            final String dialogTitle = arguments.getString("UserChoiceDialog.Title");
            final int policy = arguments.getInt("UserChoiceDialog.Policy");
            final String dialogMsg = arguments.getString("UserChoiceDialog.Message");
            final String positiveMsg = arguments.getString("UserChoiceDialog.PositiveMsg");
            final String negativeMsg = arguments.getString("UserChoiceDialog.NegativeMsg");

            final DataSaverCheckFragment target = (DataSaverCheckFragment) getTargetFragment();

            // Policies 1 and 2 only offer a single acknowledgement button
            if ((policy == 1) || (policy == 2)) {
                return new AlertDialog.Builder(context)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(dialogTitle)
                .setMessage(dialogMsg)
                .setCancelable(true)
                .setPositiveButton(positiveMsg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                                target.onUserChoiceDialogResultAgreement(true);
                            }
                        }
                )
                .create();
            } else {
                // Any other policy offers consent and decline; declining reports false.
                return new AlertDialog.Builder(context)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(dialogTitle)
                .setMessage(dialogMsg)
                .setCancelable(true)
                .setPositiveButton(positiveMsg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                                target.onUserChoiceDialogResultAgreement(true);
                            }
                        }
                )
                .setNegativeButton(negativeMsg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                                target.onUserChoiceDialogResultAgreement(false);
                            }
                        }
                )
                .create();
            }
        }

        /**
         * Back or an outside touch counts as declining, the same as the negative button.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            ((DataSaverCheckFragment) getTargetFragment()).onUserChoiceDialogResultAgreement(false);
            super.onCancel(dialog);
        }
    }

    /**
     * Policies 1 and 2 always report result 1 whatever was pressed. Any other policy reports 0
     * when accepted and 2 when declined, so a decline under such a policy yields 2. It then clears
     * mState so onResume does not show the dialog again, and it pops the back stack only while a
     * fragment manager is still available.
     */
    private void onUserChoiceDialogResultAgreement(boolean accepted) {
        final Callback callbackTarget = getCallbackTarget();
        if ((mDialogDetails.getActivePolicy() == 1) ||
                (mDialogDetails.getActivePolicy() == 2)) {
             callbackTarget.onCheckUserChoiceComplete(1,
                     mAttachmentList);
        } else {
             callbackTarget.onCheckUserChoiceComplete(
                     accepted ? 0 : 2, mAttachmentList);
        }
        mState = 0;
        final FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.popBackStack();
        }
    }

    /**
     * Throws IllegalStateException when neither the target fragment nor the activity implements
     * Callback.
     */
    private Callback getCallbackTarget() {
        Callback callback;
        final Fragment target = getTargetFragment();
        if (target instanceof Callback) {
            callback = (Callback)target;
        } else {
            final Activity activity = getActivity();
            if (activity instanceof Callback) {
                callback = (Callback)activity;
            } else {
                throw new IllegalStateException();
            }
        }
        return callback;
    }
}
