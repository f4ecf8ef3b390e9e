package com.motorola.email.activity.smime;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import com.motorola.email.R;

/**
 * THIS CLASS SHOULD BE EXTENDED BY ALL CLASSES THAT WILL BE RESPONSIBLE
 * TO PROVIDE AN ALERT DIALOG FOR SMIME GENERAL ERRORS.<br>
 * <br>
 * This class implements the most generic dialog which takes
 * care of SMIME error messages.<br>
 * <br>
 * It is ready to extend, prepared to provide different texts and behaviors
 * for the dialog according to the RUNTIME extension.<br>
 *
 */
public class GenericSmimeErrorDialog extends SmimeDetailsDialog {

    /**
     * Contract for handling the actor (any dialog that extends {@link GenericSmimeErrorDialog})
     * response for button click events. Implemented by the hosting activity.
     *
     */
    public interface Callback {

        /**
         * Handles the response returned from the dialog when user clicks the dialog
         * positive button.
         *
         * @param flag A flag to be returned regarding the context in which
         *        it was required.
         */
        public void onPositiveButtonClicked(int flag);

        /**
         * Handles the response returned from the dialog when user clicks the dialog
         * negative button or dismisses the dialog without clicking a button.
         *
         * @param flag A flag to be returned regarding the context in which
         *        it was required.
         */
        public void onNegativeButtonClicked(int flag);
    }

    /**
     * A flag returned to the {@link GenericSmimeErrorDialog.Callback}
     * implementation which allows that client to identify the flow
     * that needs to be followed.
     */
    protected int mErrorFlag;

    /**
     * Needed when the dialog is dismissed in a way that none of the handled buttons
     * were pressed.
     */
    private boolean mListenerTriggered = false;

    /**
     * Returns the text resource id of the negative button.
     */
    @Override
    protected int getNegativeButtonTextId() {
        return R.string.cancel_action;
    }

    /**
     * Notifies {@link Callback#onNegativeButtonClicked} and dismisses the dialog.
     */
    @Override
    protected DialogInterface.OnClickListener getNegativeButtonListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before dismiss() so that onDismiss does not report a second, negative answer
                // for the same close.
                mListenerTriggered = true;

                // The hosting activity must implement Callback, or this cast throws
                // ClassCastException.
                Callback cb = (Callback) getActivity();
                cb.onNegativeButtonClicked(mErrorFlag);

                dismiss();
            }
        };
    }

    @Override
    protected int getPositiveButtonTextId() {
        return R.string.okay_action;
    }

    /**
     * Notifies {@link Callback#onPositiveButtonClicked} and dismisses the dialog.
     */
    @Override
    protected DialogInterface.OnClickListener getPositiveButtonListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Marks the click as handled before dismiss() triggers onDismiss, the same way as
                // the negative button.
                mListenerTriggered = true;

                Callback cb = (Callback) getActivity();
                cb.onPositiveButtonClicked(mErrorFlag);

                dismiss();
            }
        };
    }

    /**
     * Returns the generic title for the generic SMIME error message
     */
    @Override
    protected String getTitle() {
        return getString(R.string.motorola_generic_smime_error_title);
    }

    /**
     * Returns The generic SMIME error message
     */
    @Override
    protected String getMessage() {
        return getString(R.string.motorola_generic_smime_error_body);
    }

    @Override
    protected boolean isNegativeButtonEnabled() {
        return true;
    }

    @Override
    protected boolean isPositiveButtonEnabled() {
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The flag is set only by factories on the original instance, so an instance recreated by
        // the framework gets it back only from this bundle.
        if(savedInstanceState != null) {
            mErrorFlag = savedInstanceState.getInt("error_flag");
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreateDialog under the same key.
        outState.putInt("error_flag", mErrorFlag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Back press or an outside touch closes the dialog without a button, and that close is
        // reported as a negative answer. Every close therefore reaches the callback once.
        if(!mListenerTriggered) {
            Callback cb = (Callback) getActivity();
            // The fragment may already be detached at this point, in which case getActivity()
            // returns null.
            if(cb != null)
                cb.onNegativeButtonClicked(mErrorFlag);
        }
    }
}
