/*
 * Loads one account's out-of-office settings from the server on a background task, lets the user
 * edit them through checkbox rows, date and time pickers and text dialogs, and sends the edited
 * settings back on a second background task. Both tasks report through reportProgress, which
 * records the state and then shows a progress DialogManager, shows an ErrorDialog, fills the form,
 * or closes the screen once a save succeeds. A single OutOfOfficeSettings object, mOoo, is shared
 * by every listener, by updateUi and by the save task. The fragment is retained, so the running
 * tasks and the last reported state survive a configuration change, and onResume replays that
 * state to rebuild dialogs. The views come from onCreateView and mOoo from a successful load, and
 * both must exist before updateUi or any row listener runs.
 */
package com.motorola.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.android.email.Controller;
import com.android.email.activity.UiUtilities;
import com.motorola.email.utils.DialogUtils;
import com.motorola.email.utils.DialogUtils.OnOptionSelectedListener;
import com.motorola.email.utils.DialogUtils.OptionItemData;
import com.motorola.email.utils.OutOfOfficeUtils;
import com.motorola.email.utils.Utilities;
import com.motorola.emailcommon.CommonUtilities;
import com.motorola.emailcommon.service.OutOfOfficeSettings;
import com.motorola.emailcommon.utility.Utility;
import com.motorola.motoemail.Email;
import com.motorola.motoemail.R;

import java.util.Date;

/**
 * Out of office settings fragment where the user can update the values.
 */
public class OutOfOfficeSettingsFragment extends Fragment implements OnClickListener {

    /**
     * Set from getActivity() in onCreateView; the pickers, the reply-to picker and
     * Controller.getInstance in both tasks use it, so they rely on the view having been created.
     */
    private Context mContext;
    private long mAccountId;
    private String mAccountName;
    /**
     * The settings being edited. It is null until a load succeeds or a saved instance restores it.
     * Listeners change it in place, and OOOSaveTask sends this same object.
     */
    private OutOfOfficeSettings mOoo;
    /**
     * Task handles. A non-null get task tells onActivityCreated that loading has already begun, so
     * a retained fragment does not fetch again on rotation. Cancelling or destroying the fragment
     * sets both handles back to null.
     */
    private OOOGetTask mOOOGetTask;
    private OOOSaveTask mOOOSaveTask;
    /**
     * Cached progress dialog fragment. It can be null even while a dialog exists, for example
     * after the FragmentManager re-creates it, so callers also look it up by the "DialogManager"
     * tag.
     */
    private DialogManager mDialogManager;

    /**
     * Last state passed to reportProgress, together with its error id and message. It is kept even
     * while detached so that onResume can replay it. NONE means there is nothing to replay.
     */
    private int mState = DialogManager.PROGRESS_STATE_NONE;
    private int mErrorStringId;
    private String mErrorMessage;
    /**
     * True between onAttach and onDetach. reportProgress checks it so that a task finishing while
     * detached does not touch views or fragment transactions.
     */
    private boolean mAttached;

    /**
     * The three checkboxes are made non-clickable in onCreateView. A click anywhere on their row
     * toggles them through the row listeners below, so the model and the checkbox change together.
     */
    private CheckBox mEnableOoo;
    private View mEnableScheduleView;
    private CheckBox mEnableSchedule;
    private View mStartDateView;
    private View mStartHourView;
    private View mEndDateView;
    private View mEndHourView;
    private View mInsideOrgMsgView;
    private View mEnableExternalReplyView;
    private CheckBox mEnableExternalReply;
    private View mReplyToView;
    private ViewGroup mOutsideOrgMsg;
    private View mOutsideOrgMsgView;
    /**
     * Kept only so onPause can dismiss it. It is a plain Dialog, not a DialogFragment, so the
     * FragmentManager neither restores it nor dismisses it.
     */
    private Dialog mReplyToDialog;

    private OnClickListener mOnOooEnableClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The checkbox is toggled first, and its new checked value then becomes the model
            // value and decides which rows are enabled.
            mEnableOoo.toggle();
            mOoo.setEnabled(mEnableOoo.isChecked());
            updateUiEnabled(mEnableOoo.isChecked());
        }
    };

    private OnClickListener mOnEnableScheduleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The schedule flag shows or hides the four start and end rows. It does not change the
            // stored dates.
            mEnableSchedule.toggle();
            mOoo.setTimeBased(mEnableSchedule.isChecked());
            updateUiScheduleView(mEnableSchedule.isChecked());
        }
    };

    private OnClickListener mOnStartDateClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Date start = mOoo.getStartTime();
            // The picker opens on the current start date. The chosen date comes back through
            // mStartDateSetListener.
            new DatePickerDialog(mContext, mStartDateSetListener,
                    Utilities.getYear(start), Utilities.getMonth(start), Utilities.getDay(start))
                    .show();
        }
    };

    private OnClickListener mOnStartHourClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Date start = mOoo.getStartTime();
            // The picker opens on the current start time. Utilities.is24Hour picks the clock style
            // for the device.
            new TimePickerDialog(mContext, mStartTimeSetListener, Utilities.getHour(start),
                    Utilities.getMinute(start), Utilities.is24Hour(mContext)).show();
        }
    };

    private OnClickListener mOnEndDateClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Date end = mOoo.getEndTime();
            new DatePickerDialog(mContext, mEndDateSetListener, Utilities.getYear(end),
                    Utilities.getMonth(end), Utilities.getDay(end)).show();
        }
    };

    private OnClickListener mOnEndHourClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Date end = mOoo.getEndTime();
            new TimePickerDialog(mContext, mEndTimeSetListener, Utilities.getHour(end),
                    Utilities.getMinute(end), Utilities.is24Hour(mContext)).show();
        }
    };

    /**
     * Replaces only the date part of the start time and keeps its current hour and minute. If the
     * result is not before the end time, the pick is dropped with no message and the summaries
     * stay as they were.
     */
    private final OnDateSetListener mStartDateSetListener = new OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Date start = mOoo.getStartTime();
            Long newStartDate = Utilities.getTimeInMilliseconds(year, month, day,
                    Utilities.getHour(start), Utilities.getMinute(start));
            if (isStartDateValid(newStartDate)) {
                mOoo.setStartTime(newStartDate);
                updateUiScheduleValues();
            }
        }
    };

    /**
     * Replaces only the hour and minute of the start time and keeps its day. It goes through the
     * same validity check as the date listener.
     */
    private final TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog
            .OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Date start = mOoo.getStartTime();
            Long newStartDate = Utilities.getTimeInMilliseconds(Utilities.getYear(start),
                    Utilities.getMonth(start), Utilities.getDay(start), hourOfDay, minute);
            if (isStartDateValid(newStartDate)) {
                mOoo.setStartTime(newStartDate);
                updateUiScheduleValues();
            }
        }
    };

    /**
     * The start must be strictly earlier than the end. For example, with the end at 10:00, a start
     * of 10:00 gives a difference of 0, which is not below zero, so it is rejected. A start in the
     * past is accepted, because this check does not compare against the current time.
     */
    private boolean isStartDateValid(Long newStartDate) {
        return newStartDate - mOoo.getEndTimeAsLong() < 0;
    }

    /**
     * Replaces only the date part of the end time and keeps its hour and minute. Picks that fail
     * isEndDateValid are ignored.
     */
    private final OnDateSetListener mEndDateSetListener = new OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Date end = mOoo.getEndTime();
            Long newEndDate = Utilities.getTimeInMilliseconds(year, month, day,
                    Utilities.getHour(end), Utilities.getMinute(end));
            if (isEndDateValid(newEndDate)) {
                mOoo.setEndTime(newEndDate);
                updateUiScheduleValues();
            }
        }
    };

    /**
     * Replaces only the hour and minute of the end time and keeps its day, then validates it the
     * same way as the end date.
     */
    private final TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog
            .OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Date end = mOoo.getEndTime();
            Long newEndDate = Utilities.getTimeInMilliseconds(Utilities.getYear(end),
                    Utilities.getMonth(end), Utilities.getDay(end), hourOfDay, minute);
            if(isEndDateValid(newEndDate)) {
                mOoo.setEndTime(newEndDate);
                updateUiScheduleValues();
            }
        }
    };

    /**
     * The end must be strictly after the start and not earlier than the current time. For example,
     * with the start at 09:00, an end of 08:00 fails the first test. An end of 11:00 on a day that
     * has already passed fails the second test, even though it is after the start.
     */
    private boolean isEndDateValid(Long newEndDate) {
        return newEndDate - mOoo.getStartTimeAsLong() > 0
                && newEndDate >= System.currentTimeMillis();
    }

    private OnClickListener mOnInsideOrgMsgClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the text dialog for the internal message. The request code tells
            // onInputDialogDone which message to set.
            showInputDialog(DialogManager.INPUT_DIALOG_INSIDE_MESSAGE);
        }
    };

    private OnClickListener mOnEnableExternalReplyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mEnableExternalReply.toggle();
            // Turning external reply off also clears the "anyone" flag, so the model does not keep
            // replies to anyone while external replies are off. Turning it on leaves that flag as
            // it is.
            mOoo.setExternalEnabled(mEnableExternalReply.isChecked());
            if (!mEnableExternalReply.isChecked()) {
                mOoo.setExternalAnyone(false);
            }
            updateUiExternalReply();
        }
    };

    private OnClickListener mOnReplyToClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new picker is built on every click, preselected from the current model value. The
            // reference is kept so onPause can dismiss it.
            mReplyToDialog = getReplyToPickerDialog();
            mReplyToDialog.show();
        }
    };

    private OnClickListener mOnOutsideOrgMsgClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showInputDialog(DialogManager.INPUT_DIALOG_OUTSIDE_MESSAGE);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // See mAttached. reportProgress reads this flag before it does any UI work.
        mAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAttached = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy can be called while parent still exists. Make sure task is canceled
        Utility.cancelTaskInterrupt(mOOOGetTask);
        // Both handles are set to null after cancelling, so a later onActivityCreated would start
        // a fresh load.
        Utility.cancelTaskInterrupt(mOOOSaveTask);
        mOOOGetTask = null;
        mOOOSaveTask = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null until the reply-to row has been clicked once.
        if (mReplyToDialog != null){
            mReplyToDialog.dismiss();
        }
    }

    /**
     * The title and the current settings are saved so onCreate can restore them if the fragment
     * itself is re-created. mOoo may still be null here if loading has not finished.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save displayed hierarchy
        outState.putString(ARGUMENT_TITLE, (String) getActivity().getTitle());

        // Save parcelable objects
        outState.putParcelable(ARGUMENT_OOO, mOoo);

    }

    /**
     * Because the instance is retained, onCreate runs again only when the fragment itself is
     * re-created, not on an ordinary configuration change. The restore branch below therefore
     * covers re-creation from saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Email.DEBUG) {
            Log.d("Email", "OutOfOfficeSettingsFragment onCreate");
        }
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes
        setRetainInstance(true);

        // Read arguments to fragment
        final Bundle args = getArguments();
        // The creator must supply an arguments bundle containing the account id and the account
        // name. Without that bundle, getArguments() returns null and these reads fail.
        mAccountId = args.getLong(ARGUMENT_ACCOUNT_ID);
        mAccountName = args.getString(ARGUMENT_ACCOUNT_NAME);

        // Restore saved values
        if (savedInstanceState != null) {
            // Restores the edited settings. If no get task survived, onActivityCreated still
            // starts a new load, and its success replaces this restored object.
            mOoo = savedInstanceState.getParcelable(ARGUMENT_OOO);

            // Restore title
            getActivity().setTitle(savedInstanceState.getString(ARGUMENT_TITLE));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If this is first time through, trigger OOO get operation
        if (mOOOGetTask == null) {
            // Runs on the shared thread pool rather than the default serial executor. The handle
            // is kept for cancellation and for the once-only check above.
            mOOOGetTask = (OOOGetTask) new OOOGetTask(mAccountId).executeOnExecutor(
                    CommonUtilities.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onResume() {
        // The stored settings are drawn first. Replaying the last state then restores any progress
        // or error dialog that belongs on screen. For GET_OK, the replay passes mOoo back in, so
        // the form is drawn again from the same object.
        super.onResume();
        if (mOoo != null) {
            updateUi();
        }
        if (mState != DialogManager.PROGRESS_STATE_NONE) {
            reportProgress(mState, mErrorStringId, mErrorMessage, mOoo);
        }
    }

    /**
     * Callback used to report progress of the activity back to the Activity, so that the display
     * can update properly across orientation changes.
     */
    public void reportProgress(int newState, int errorStringId, String errorMessage,
            OutOfOfficeSettings oooResult) {

        // Update local state data (so we can restore old state if we get interrupted)
        mState = newState;
        // State is stored before the attach check, so a result that arrives while detached is not
        // lost and onResume shows it later.
        mErrorStringId = errorStringId;
        mErrorMessage = errorMessage;

        // If this fragment is detached from its parent Activity, don't interact with the user.
        if (!mAttached) {
            return;
        }

        // Handle the state transition
        FragmentManager fm = getFragmentManager();
        // GET_OK and SAVE_OK end the progress dialog. Both error states replace it with an error
        // dialog. Every other state, which the shown callers limit to the two START states,
        // creates or updates the progress dialog.
        switch (newState) {
            case DialogManager.PROGRESS_STATE_OOO_GET_OK:
                // A null result is ignored, and the form and any progress dialog are left
                // untouched.
                if (oooResult != null) {
                    mOoo = oooResult;

                    // Makes the out_of_office_body container visible once settings are available.
                    View view = getView().findViewById(R.id.out_of_office_body);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    updateUi();
                    recoverAndDismissDialogManager();
                    Log.i("Email", "OutOfOfficeSettingsFragment obtained OOO:" +
                            OutOfOfficeUtils.oooToString(mOoo));
                }
                break;
            case DialogManager.PROGRESS_STATE_OOO_GET_OOPS:
            case DialogManager.PROGRESS_STATE_OOO_SAVE_OOPS:
                // The progress dialog is removed before the error appears. The tag check stops a
                // second error dialog from being added when onResume replays an error state that
                // is already showing.
                recoverAndDismissDialogManager();
                if (fm.findFragmentByTag("ErrorDialog") == null) {
                    // mErrorMessage is a single String passed to a varargs parameter, so it
                    // becomes a one-element array, even when it is null.
                    ErrorDialog errorDialog = ErrorDialog.newInstance(this, mErrorStringId,
                            mErrorMessage);
                    // commit throws IllegalStateException after the activity has saved its state.
                    // That exception is caught and logged, and no error dialog is shown.
                    try {
                        fm.beginTransaction()
                                .add(errorDialog, "ErrorDialog")
                                .commit();
                    } catch (IllegalStateException e) {
                        Log.e("Email", "OutOfOfficeSettingsFragment failed to show ErrorDialog");
                        e.printStackTrace();
                    }
                }
                break;
            case DialogManager.PROGRESS_STATE_OOO_SAVE_OK:
                recoverAndDismissDialogManager();
                // call finish on parent fragment when we are done.
                finishFragment();
                break;
            default:
                // If needed, create a new dialog to show progress.
                // In either case, update the current operation status
                mDialogManager = (DialogManager) fm.findFragmentByTag("DialogManager");
                if (mDialogManager == null) {
                    mDialogManager = DialogManager.newInstance(this, mState);
                    fm.beginTransaction().add(mDialogManager, "DialogManager").commit();
                } else {
                    mDialogManager.updateProgress(mState);
                }
                break;
        }
    }

    /**
     * Start to save all Out Of Office settings to the server
     */
    public void saveSettings() {
        // Every call starts a new task and replaces the handle. The task sends mOoo as it stands
        // at that time, so mOoo must already be loaded.
        Log.i("Email", "OutOfOfficeSettingsFragment saveSettings:" +
                OutOfOfficeUtils.oooToString(mOoo));
        // save ooo object to server
        mOOOSaveTask = (OOOSaveTask) new OOOSaveTask(mAccountId).executeOnExecutor(
                CommonUtilities.THREAD_POOL_EXECUTOR);
    }

    private final void finishFragment() {
        // getActivity() is null while detached, and then nothing happens. Otherwise onBackPressed
        // leaves the screen without saving.
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    private Dialog getReplyToPickerDialog() {
        // listener
        OnOptionSelectedListener optionListener = new OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(OptionItemData itemData) {
                // Option type 0 means reply to anyone. Any other option type means reply only
                // within the account's domain. The summary is refreshed immediately.
                mOoo.setExternalAnyone(itemData.optionType == 0);
                updateReplyToSummary();
            }
        };

        //show picker
        String[] formatStr = new String[]{mAccountName};
        AlertDialog dialog = DialogUtils.showOOFReplyToPicker(mContext,
        // option 0 replies to anyone outside the organization
                !mOoo.isExternalAnyone() ? 1 : 0,
                formatStr,
                optionListener);
        return dialog;
    }

    private void showInputDialog(int requestCode) {
        FragmentManager fm = getFragmentManager();
        // This local variable hides the mDialogManager field and refers to a different dialog
        // type. An input dialog is created only when none exists under the tag, so repeated taps
        // do not stack dialogs.
        InputDialogManager mDialogManager =
                (InputDialogManager) fm.findFragmentByTag("InputDialogManager");

        // create creator first time only
        int msgTitle;
        // The internal request code gets the inside title. Any other code gets the outside title.
        if (requestCode == DialogManager.INPUT_DIALOG_INSIDE_MESSAGE) {
            msgTitle = R.string.inside_organization_msg_summary;
        } else {
            msgTitle = R.string.outside_organization_msg_summary;
        }
        if (mDialogManager == null) {
            mDialogManager = InputDialogManager.newInstance(this, requestCode, msgTitle,
                    R.string.okay_action, R.string.cancel_action);
            // Prefills the dialog with the message currently stored in the model for the selected
            // side.
            mDialogManager.setCurrentText(requestCode == DialogManager
                    .INPUT_DIALOG_INSIDE_MESSAGE ? mOoo.getMessageInternal()
                    : mOoo.getMessageExternal());
            fm.beginTransaction().add(mDialogManager, "InputDialogManager").commit();
        }
    }

    /**
     * Called from the input dialog's OK button. The typed text is copied into the matching message
     * field of mOoo. No summary shows the message text, so the UI is not refreshed. An unknown
     * request code is only logged.
     */
    private void onInputDialogDone(Editable inputText, int requestCode) {
        String txt = inputText.toString();
        switch (requestCode) {
            case DialogManager.INPUT_DIALOG_INSIDE_MESSAGE:
                mOoo.setMessageInternal(txt, 0);
                break;
            case DialogManager.INPUT_DIALOG_OUTSIDE_MESSAGE:
                mOoo.setMessageExternal(txt, 0);
                break;
            default:
                Log.d("Email", "OutOfOfficeSettingsFragment onInputDialogDone wrong " +
                    "requestCode");
        }
    }

    private void recoverAndDismissDialogManager() {
        // The cached reference is missing after the dialog fragment is re-created, so it is found
        // by tag. dismissAllowingStateLoss also works when the activity has already saved its
        // state, such as when a task ends while the screen is in the background.
        if (mDialogManager == null) {
            mDialogManager = (DialogManager) getFragmentManager().findFragmentByTag("DialogManager");
        }
        if (mDialogManager != null) {
            mDialogManager.dismissAllowingStateLoss();
            mDialogManager = null;
        }
    }

    /**
     * Called when user cancels the progress or error dialog
     */
    private void onGetSaveDialogCancel() {
        // Both tasks are cancelled with interruption and forgotten, whichever one is running. This
        // covers cancels from the progress dialog as well as from the error dialog.
        Utility.cancelTaskInterrupt(mOOOGetTask);
        Utility.cancelTaskInterrupt(mOOOSaveTask);
        mOOOGetTask = null;
        mOOOSaveTask = null;

        // ERROR_DIALOG_EDIT_BUTTON is handled by a different message

        if (mState == DialogManager.PROGRESS_STATE_OOO_GET_START
                || mState == DialogManager.PROGRESS_STATE_OOO_GET_OOPS) {
            // Without loaded settings there is nothing to edit, so exit OOO activity
            finishFragment();
        } else if (mState == DialogManager.PROGRESS_STATE_OOO_SAVE_START
                || mState == DialogManager.PROGRESS_STATE_OOO_SAVE_OOPS) {
            // go back to normal state
            mState = DialogManager.PROGRESS_STATE_OOO_GET_OK;
        }
    }

    /**
     * Callback to handle user edit button on error alert.
     */
    private void onErrorDialogEditButton() {
        // Called from the error dialog's OK button. A failed load leaves nothing to edit, so the
        // screen closes. A failed save returns to the editing state, so a later onResume replays
        // GET_OK and redraws the form. Other states are left unchanged.
        switch (mState) {
            case DialogManager.PROGRESS_STATE_OOO_GET_OOPS:
                finishFragment();
                break;
            case DialogManager.PROGRESS_STATE_OOO_SAVE_OOPS:
                // go back to normal state
                mState = DialogManager.PROGRESS_STATE_OOO_GET_OK;
        }
    }

    /**
     * Needs mOoo and all views to be non-null. The external reply checkbox is set before
     * updateUiExternalReply runs, because that method reads the checkbox rather than the model.
     */
    private void updateUi() {
        // UI is updated based on current state, but as a good practice, avoid changing data and
        // UI value in the same method
        mEnableOoo.setChecked(mOoo.isEnabled());
        updateUiEnabled(mOoo.isEnabled());
        updateUiScheduleValues();
        updateUiScheduleView(mOoo.isTimeBased());
        mEnableExternalReply.setChecked(mOoo.isExternalEnabled());
        updateReplyToSummary();
        updateUiExternalReply();
    }

    /**
     * Enables or disables every row except the master out-of-office row, so the master switch
     * stays usable when the feature is off. A null widget means the row has no checkbox.
     */
    private void updateUiEnabled(boolean oooEnabled) {
        OutOfOfficeUtils.setPreferenceEnabled(mEnableScheduleView, mEnableSchedule, oooEnabled);
        OutOfOfficeUtils.setPreferenceEnabled(mInsideOrgMsgView, null, oooEnabled);
        OutOfOfficeUtils.setPreferenceEnabled(mEnableExternalReplyView, mEnableExternalReply,
                oooEnabled);
        OutOfOfficeUtils.setPreferenceEnabled(mReplyToView, null, oooEnabled);
        OutOfOfficeUtils.setPreferenceEnabled(mOutsideOrgMsgView, null, oooEnabled);
        OutOfOfficeUtils.setPreferenceEnabled(mStartDateView, null, oooEnabled);
        OutOfOfficeUtils.setPreferenceEnabled(mStartHourView, null, oooEnabled);
        OutOfOfficeUtils.setPreferenceEnabled(mEndDateView, null, oooEnabled);
        OutOfOfficeUtils.setPreferenceEnabled(mEndHourView, null, oooEnabled);
    }

    /**
     * Formats the start and end dates and times from the model into the four row summaries, using
     * the device's date and time formats through Utilities.
     */
    private void updateUiScheduleValues() {
        OutOfOfficeUtils.setPreferenceSummary(mStartDateView,
                Utilities.getFormattedDate(mOoo.getStartTime(), mContext));
        OutOfOfficeUtils.setPreferenceSummary(mStartHourView,
                Utilities.getFormattedTime(mOoo.getStartTime(), mContext));
        OutOfOfficeUtils.setPreferenceSummary(mEndDateView,
                Utilities.getFormattedDate(mOoo.getEndTime(), mContext));
        OutOfOfficeUtils.setPreferenceSummary(mEndHourView,
                Utilities.getFormattedTime(mOoo.getEndTime(), mContext));
    }

    private void updateUiScheduleView(boolean schedule) {
        // The checkbox is set again here, so calls from updateUi, which start from the model, keep
        // it in step. When called from the row listener, it just sets the value that listener
        // already toggled.
        mEnableSchedule.setChecked(schedule);
        OutOfOfficeUtils.toogleView(mStartDateView, schedule);
        OutOfOfficeUtils.toogleView(mStartHourView, schedule);
        OutOfOfficeUtils.toogleView(mEndDateView, schedule);
        OutOfOfficeUtils.toogleView(mEndHourView, schedule);
    }

    private void updateReplyToSummary() {
        // "Anyone" uses a fixed summary. Otherwise the domain summary is formatted with the
        // account name.
        if (mOoo.isExternalAnyone()) {
            OutOfOfficeUtils.setPreferenceSummary(mReplyToView,
                    R.string.ooo_reply_to_summary_anyone);
        } else {
            OutOfOfficeUtils.setPreferenceSummary(mReplyToView,
                    String.format(getString(R.string.ooo_reply_to_summary_domain), mAccountName));
        }
    }

    private void updateUiExternalReply() {
        // The reply-to row and the outside-message row are shown only while external reply is
        // checked.
        OutOfOfficeUtils.toogleView(mReplyToView, mEnableExternalReply.isChecked());
        OutOfOfficeUtils.toogleView(mOutsideOrgMsgView, mEnableExternalReply.isChecked());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The rows are built by hand instead of coming from a preference screen. inflatePreference
        // wraps an optional widget such as a checkbox in a row layout, and each row then gets a
        // title, a summary and a click listener.
        View view = inflater.inflate(R.layout.out_of_office_settings, container, false);

        // Stored here rather than in onAttach. Pickers and tasks therefore rely on onCreateView
        // having run.
        mContext = getActivity();

        // enable out of office view
        ViewGroup prefContainer = (ViewGroup) view.findViewById(R.id.out_of_office_enable_container);
        mEnableOoo = new CheckBox(inflater.getContext());
        mEnableOoo.setClickable(false);
        View prefView = OutOfOfficeUtils.inflatePreference(inflater, prefContainer, mEnableOoo);
        OutOfOfficeUtils.setPreferenceTitle(prefView, R.string.enable_out_of_office_msg_title);
        OutOfOfficeUtils.setPreferenceSummary(prefView, R.string.enable_out_of_office_msg_summary);
        prefView.setOnClickListener(mOnOooEnableClickListener);
        prefContainer.addView(prefView);

        // enable scheduled values
        prefContainer = (ViewGroup) view.findViewById(R.id.enable_schedule_container);
        mEnableSchedule = new CheckBox(inflater.getContext());
        mEnableSchedule.setClickable(false);
        mEnableScheduleView = OutOfOfficeUtils.inflatePreference(
                inflater, prefContainer, mEnableSchedule);
        OutOfOfficeUtils.setPreferenceTitle(mEnableScheduleView,
                R.string.enable_schedule_msg_title);
        OutOfOfficeUtils.setPreferenceSummary(mEnableScheduleView,
                R.string.enable_schedule_msg_summary);
        mEnableScheduleView.setOnClickListener(mOnEnableScheduleClickListener);
        prefContainer.addView(mEnableScheduleView);

        // start and end dates
        mStartDateView = view.findViewById(R.id.start_date_view);
        OutOfOfficeUtils.setPreferenceTitle(mStartDateView, R.string.start_date_msg_title);
        mStartDateView.setOnClickListener(mOnStartDateClickListener);
        mStartHourView = view.findViewById(R.id.start_hour_view);
        OutOfOfficeUtils.setPreferenceTitle(mStartHourView, R.string.start_hour_msg_title);
        mStartHourView.setOnClickListener(mOnStartHourClickListener);
        mEndDateView = view.findViewById(R.id.end_date_view);
        OutOfOfficeUtils.setPreferenceTitle(mEndDateView, R.string.end_date_msg_title);
        mEndDateView.setOnClickListener(mOnEndDateClickListener);
        mEndHourView = view.findViewById(R.id.end_hour_view);
        OutOfOfficeUtils.setPreferenceTitle(mEndHourView, R.string.end_hour_msg_title);
        mEndHourView.setOnClickListener(mOnEndHourClickListener);

        // inside message container
        prefContainer = (ViewGroup) view.findViewById(R.id.inside_mgs_view);
        mInsideOrgMsgView = OutOfOfficeUtils.inflatePreference(inflater, prefContainer,null);
        OutOfOfficeUtils.setPreferenceTitle(mInsideOrgMsgView,
                R.string.inside_organization_msg_title);
        OutOfOfficeUtils.setPreferenceSummary(mInsideOrgMsgView,
                R.string.inside_organization_msg_summary);
        mInsideOrgMsgView.setOnClickListener(mOnInsideOrgMsgClickListener);
        prefContainer.addView(mInsideOrgMsgView);

        // enable external reply
        prefContainer = (ViewGroup) view.findViewById(R.id.enable_external_reply_container);
        mEnableExternalReply = new CheckBox(inflater.getContext());
        mEnableExternalReply.setClickable(false);
        mEnableExternalReplyView = OutOfOfficeUtils.inflatePreference(
                inflater, prefContainer, mEnableExternalReply);
        OutOfOfficeUtils.setPreferenceTitle(mEnableExternalReplyView,
                R.string.enable_external_reply_title);
        OutOfOfficeUtils.setPreferenceSummary(mEnableExternalReplyView,
                R.string.enable_external_reply_summary);
        mEnableExternalReplyView.setOnClickListener(mOnEnableExternalReplyClickListener);
        prefContainer.addView(mEnableExternalReplyView);

        // reply to who
        prefContainer = (ViewGroup) view.findViewById(R.id.reply_to_view);
        // The reply-to row has no fixed summary. updateReplyToSummary sets it from the model.
        mReplyToView = OutOfOfficeUtils.inflatePreference(inflater, prefContainer, null);
        OutOfOfficeUtils.setPreferenceTitle(mReplyToView,
                R.string.ooo_reply_to_title);
        mReplyToView.setOnClickListener(mOnReplyToClickListener);
        prefContainer.addView(mReplyToView);

        // outside message container
        mOutsideOrgMsg = (ViewGroup) view.findViewById(R.id.mutside_mgs_view);
        mOutsideOrgMsgView = OutOfOfficeUtils.inflatePreference(inflater, mOutsideOrgMsg, null);
        OutOfOfficeUtils.setPreferenceTitle(mOutsideOrgMsgView,
                R.string.outside_organization_msg_title);
        OutOfOfficeUtils.setPreferenceSummary(mOutsideOrgMsgView,
                R.string.outside_organization_msg_summary);
        mOutsideOrgMsgView.setOnClickListener(mOnOutsideOrgMsgClickListener);
        mOutsideOrgMsg.addView(mOutsideOrgMsgView);

        // register bottom buttons
        UiUtilities.getView(view, R.id.back_button).setOnClickListener(this);
        UiUtilities.getView(view, R.id.forward_button).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Back leaves without saving, and forward starts the save. Any other view id is ignored.
        switch (v.getId()) {
            case R.id.back_button:
                finishFragment();
                break;

            case R.id.forward_button:
                saveSettings();
                break;
        }
    }

    /**
     * Asynchronous task that fetches this account's out of office settings from the server.
     */
    private class OOOGetTask extends AsyncTask<Void, Integer, Object[]> {
        /**
         * Copied from the outer fragment at construction, so the task keeps the account it was
         * started for.
         */
        final long mAccountId;

        public OOOGetTask(long accountId) {
            mAccountId = accountId;
        }

        /**
         * Background work.
         */
        @Override
        protected Object[] doInBackground(Void... params) {
            // Published from the background thread so that the START state reaches reportProgress
            // on the UI thread and brings up the progress dialog.
            publishProgress(DialogManager.PROGRESS_STATE_OOO_GET_START);
            // The controller fills a fresh settings object in place. The returned code and that
            // object are handed to onPostExecute together.
            OutOfOfficeSettings ooo = OutOfOfficeUtils.getNewOoo(mAccountId);
            int res = Controller.getInstance(mContext).getOutOfOfficeSettings(
                    mAccountId, ooo, 0);
            Log.i("Email", "OOOCheckTask - get OOO returned " + res);
            return new Object[] { res, ooo};
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // Only a returned code of 1 counts as success. Any other code reports GET_OOPS with
            // the failure message and no settings.
            if ((Integer)result[0] == 1) {
                reportProgress(DialogManager.PROGRESS_STATE_OOO_GET_OK, 0, null,
                        (OutOfOfficeSettings)result[1]);
            } else {
                reportProgress(DialogManager.PROGRESS_STATE_OOO_GET_OOPS,
                        R.string.get_ooo_failed_msg, null, null);
            }
        }

        /**
         * Reports the progress state published by the background work, unless canceled.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // A cancelled task does not report START, so the cancel path does not bring the
            // progress dialog back.
            if (!isCancelled()) {
                reportProgress(progress[0], 0, null, null);
            }
        }
    }

    /**
     * Sends the current settings to the server in the background. Its progress and result go
     * through reportProgress in the same way as the get task.
     */
    private class OOOSaveTask extends AsyncTask<Void, Integer, Object[]> {
        final long mAccountId;

        public OOOSaveTask(long accountId) {
            mAccountId = accountId;
        }

        /**
         * Background work.
         */
        @Override
        protected Object[] doInBackground(Void... params) {
            publishProgress(DialogManager.PROGRESS_STATE_OOO_SAVE_START);
            // Sends the fragment's shared mOoo object itself, not a copy made when the task
            // started.
            int res = Controller.getInstance(mContext).setOutOfOfficeSettings(mAccountId, mOoo);
            Log.i("Email", "OOOSaveTask - save OOO returned " + res);
            return new Object[] { res };
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // Only 1 counts as success. Success closes the screen through the SAVE_OK branch, and
            // any other code reports SAVE_OOPS.
            if ((Integer)result[0] == 1) {
                reportProgress(DialogManager.PROGRESS_STATE_OOO_SAVE_OK, 0, null, null);
            } else {
                reportProgress(DialogManager.PROGRESS_STATE_OOO_SAVE_OOPS,
                        R.string.save_ooo_failed_msg, null, null);
            }
        }

        /**
         * Reports the progress state published by the background work, unless canceled.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Same guard as the get task: no START report after cancellation.
            if (!isCancelled()) {
                reportProgress(progress[0], 0, null, null);
            }
        }
    }

    /**
     * Create a dialog containing an error message.
     */
    public static class ErrorDialog extends DialogFragment {
        /**
         * The message id and optional format arguments go into the arguments bundle, so they
         * survive re-creation. The target fragment receives the button and cancel callbacks.
         */
        public static ErrorDialog newInstance(OutOfOfficeSettingsFragment target, int messageId,
                String... messageArguments) {
            final ErrorDialog fragment = new ErrorDialog();
            final Bundle arguments = new Bundle();
            arguments.putInt(ERROR_DIALOG_MESSAGE_ID, messageId);
            arguments.putStringArray(ERROR_DIALOG_MESSAGE_ARGS, messageArguments);
            fragment.setArguments(arguments);
            fragment.setTargetFragment(target, 0);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getActivity();
            final Bundle arguments = getArguments();
            final int messageId = arguments.getInt(ERROR_DIALOG_MESSAGE_ID);
            final Object[] messageArguments = arguments.getStringArray(ERROR_DIALOG_MESSAGE_ARGS);

            final OutOfOfficeSettingsFragment target =
                    (OutOfOfficeSettingsFragment) getTargetFragment();

            // The same title is used for load and save failures. Only the message resource
            // differs.
            return new AlertDialog.Builder(context)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(((Activity) context).getString(R.string.get_ooo_failed_title))
                    .setMessage(context.getString(messageId, messageArguments))
                    .setCancelable(true)
                    .setPositiveButton(((Activity) context).getString(R.string.okay_action),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                            target.onErrorDialogEditButton();
                        }
                    })
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            final OutOfOfficeSettingsFragment target =
                    (OutOfOfficeSettingsFragment) getTargetFragment();
            target.onGetSaveDialogCancel();
        }
    }

    /**
     * Update and maintain a progress dialog.
     */
    public static class DialogManager extends DialogFragment {
        private String mProgressString;

        /**
         * Key for the progress text kept across dialog re-creation.
         */
        private final String EXTRA_PROGRESS_STRING = "DialogManager.Progress";

        /**
         * These are the various states the UI can be in.
         *
         * Note: The error dialogs (e.g. OOO_GET_OOPS and OOO_SAVE_OOPS) are presented over
         * the progress screen.
         */
        public static final int PROGRESS_STATE_NONE = 0;
        public static final int PROGRESS_STATE_OOO_GET_START = 1;
        public static final int PROGRESS_STATE_OOO_SAVE_START = 2;
        public static final int PROGRESS_STATE_OOO_GET_OK = 3;
        public static final int PROGRESS_STATE_OOO_GET_OOPS = 4;
        public static final int PROGRESS_STATE_OOO_SAVE_OK = 5;
        public static final int PROGRESS_STATE_OOO_SAVE_OOPS = 6;

        public static final int INPUT_DIALOG_INSIDE_MESSAGE = 0;
        public static final int INPUT_DIALOG_OUTSIDE_MESSAGE = 1;

        public static DialogManager newInstance(OutOfOfficeSettingsFragment parentFragment, int progress) {
            DialogManager f = new DialogManager();
            // The progress state is stored as the target request code, so the dialog can rebuild
            // its text without an arguments bundle.
            f.setTargetFragment(parentFragment, progress);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getActivity();

            // Saved text wins. Otherwise the text is derived from the initial state in the request
            // code.
            if (savedInstanceState != null) {
                mProgressString = savedInstanceState.getString(EXTRA_PROGRESS_STRING);
            }

            if (mProgressString == null) {
                mProgressString = getProgressString(
                        getTargetRequestCode());
            }

            // Target must be an OutOfOfficeSettingsFragment and it must exist
            final OutOfOfficeSettingsFragment target =
                    (OutOfOfficeSettingsFragment) getTargetFragment();

            final ProgressDialog dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            dialog.setMessage(mProgressString);
            // The Cancel button dismisses first. Dismissing does not trigger onCancel, so the
            // target is notified only once.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    ((Activity) context).getString(R.string.cancel_action),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                            target.onGetSaveDialogCancel();
                        }
                    });
            // Touching outside does not cancel. Only the button and the back key can cancel.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Back-key cancel: the target cancels the tasks, and then either closes the screen or
            // returns to editing.
            final OutOfOfficeSettingsFragment target =
                    (OutOfOfficeSettingsFragment) getTargetFragment();
            target.onGetSaveDialogCancel();

            super.onCancel(dialog);
        }

        /**
         * Called when the state of the UI has changed.
         */
        public void updateProgress(int progress) {
            mProgressString = getProgressString(progress);
            // Only the message of the existing dialog changes. ProgressDialog is an AlertDialog,
            // so the cast holds for dialogs built by onCreateDialog.
            final AlertDialog dialog = (AlertDialog) getDialog();
            dialog.setMessage(mProgressString);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString(EXTRA_PROGRESS_STRING, mProgressString);
        }

        /**
         * Maps the GET_START and SAVE_START states to their messages. The shown callers only pass
         * those two states here.
         */
        private String getProgressString(int progress) {
            int stringId = 0;
            switch (progress) {
                case PROGRESS_STATE_OOO_GET_START:
                    stringId = R.string.progress_get_ooo;
                    break;
                case PROGRESS_STATE_OOO_SAVE_START:
                    stringId = R.string.progress_save_ooo;
                    break;
            }
            return getActivity().getString(stringId);
        }
    }

    /**
     * Edits one out-of-office message in a text dialog. Title and button resources live in fields
     * instead of arguments, so onSaveInstanceState and onCreateDialog carry them across
     * re-creation. The request code says which message is being edited.
     */
    public static class InputDialogManager extends DialogFragment {

        private EditText mInput;
        private int mDialogTitle;
        private int mButtonOk;
        private int mButtonCancel;
        private CharSequence mDialogText;

        public static InputDialogManager newInstance(OutOfOfficeSettingsFragment parentFragment,
                int requestCode, int dialogTitleRes, int okButtonRes, int cancelButtonRes) {
            InputDialogManager f = new InputDialogManager();
            f.setTargetFragment(parentFragment, requestCode);
            f.mDialogTitle = dialogTitleRes;
            f.mButtonOk = okButtonRes;
            f.mButtonCancel = cancelButtonRes;
            return f;
        }

        public void setCurrentText(CharSequence txt) {
            mDialogText = txt;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getActivity();

            // After re-creation the fields set by newInstance are gone, so they are read back from
            // the saved bundle, including the text typed so far.
            if (savedInstanceState != null) {
                mDialogTitle = savedInstanceState.getInt(EXTRA_DIALOG_TITEL);
                mDialogText = savedInstanceState.getCharSequence(EXTRA_DIALOG_TEXT);
                mButtonOk = savedInstanceState.getInt(EXTRA_DIALOG_BT_OK);
                mButtonCancel = savedInstanceState.getInt(EXTRA_DIALOG_BT_CANCEL);
            }

            final OutOfOfficeSettingsFragment target =
                    (OutOfOfficeSettingsFragment) getTargetFragment();

            // A new EditText is created each time the dialog is built and is seeded with the
            // current or restored text.
            mInput = new EditText(context);
            mInput.setText(mDialogText);
            AlertDialog.Builder alert = new AlertDialog.Builder(context)
                    .setTitle(mDialogTitle)
                    .setView(mInput)
                    .setPositiveButton(mButtonOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The live Editable and the request code go to the target. Cancel has
                            // no listener, so the model keeps its old message.
                            final Editable value = mInput.getText();
                            target.onInputDialogDone(value, getTargetRequestCode());
                        }
                    })
                    .setNegativeButton(mButtonCancel, null);
            return alert.create();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(EXTRA_DIALOG_TITEL, mDialogTitle);
            // Saves what the user has typed so far, not the original text, so unfinished edits
            // survive rotation.
            outState.putCharSequence(EXTRA_DIALOG_TEXT, mInput.getText());
            outState.putInt(EXTRA_DIALOG_BT_OK, mButtonOk);
            outState.putInt(EXTRA_DIALOG_BT_CANCEL, mButtonCancel);
        }

        private final String EXTRA_DIALOG_TITEL = "InputDialogManager.Title";
        private final String EXTRA_DIALOG_TEXT = "InputDialogManager.Text";
        private final String EXTRA_DIALOG_BT_OK = "InputDialogManager.BtOk";
        private final String EXTRA_DIALOG_BT_CANCEL = "InputDialogManager.BtCancel";
    }

    // Argument bundle keys
    private static final String ARGUMENT_ACCOUNT_ID = "OutOfOfficeSettingsFragment.account_id";
    private static final String ARGUMENT_ACCOUNT_NAME = "OutOfOfficeSettingsFragment.account_name";
    private static final String ARGUMENT_TITLE = "OutOfOfficeSettingsFragment.title";
    private static final String ARGUMENT_OOO = "OutOfOfficeSettingsFragment.ooo";
    private static final String ERROR_DIALOG_MESSAGE_ID = "ErrorDialog.Message.Id";
    private static final String ERROR_DIALOG_MESSAGE_ARGS = "ErrorDialog.Message.Args";
}
