package com.motorola.email.activity.smime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.motorola.email.R;

/**
 * This class implements a dialog for better handling certain
 * aspects of S/MIME signatures/encryption validation process.
 *
 */
public class SmimeDetailsDialog extends DialogFragment {

    /**
     * The inflated ViewSwitcher, set by initView. onDataLoaded dereferences it, so it must not run
     * before initView.
     */
    private View root;

    /**
     * Use this method to create a new instance of {@link SmimeDetailsDialog}
     *
     * @return An instance of {@link SmimeDetailsDialog}.
     */
    public static SmimeDetailsDialog newInstance() {
        // An empty bundle is attached so getArguments() is never null for the plain dialog.
        SmimeDetailsDialog dialog = new SmimeDetailsDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(getTitle());

        // A button is added only when enabled, so a disabled button's text id and listener are
        // never read.
        if(isPositiveButtonEnabled()) {
            builder.setPositiveButton(getPositiveButtonTextId(),
                    getPositiveButtonListener());
        }

        if(isNegativeButtonEnabled()) {
            builder.setNegativeButton(getNegativeButtonTextId(),
                    getNegativeButtonListener());
        }
        // The view must be set before loadData, because the default loadData calls onDataLoaded at
        // once and that reads root.
        builder.setView(initView());
        // Subclasses start asynchronous loads here. Their onDataLoaded may arrive after create()
        // has returned, and the dialog shows the loading view until then.
        loadData();

        return builder.create();
    }


    // ******************* PROTECTED METHODS ***********************
    protected int getNegativeButtonTextId() {
        return R.string.okay_action;
    }

    /**
     * Returns a listener that just dismisses the dialog.
     */
    protected DialogInterface.OnClickListener getNegativeButtonListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        };
    }

    /**
     * This method must be overriden with any negative button listener
     * NOT NULL on any dialog that adds more buttons.
     */
    protected boolean isNegativeButtonEnabled() {
        return true;
    }

    /**
     * On default there is no positive button.
     */
    protected int getPositiveButtonTextId() {
        return 0;
    }

    /**
     * This method must be overridden with any positive button listener
     * NOT NULL on any dialog that adds more buttons.
     */
    protected DialogInterface.OnClickListener getPositiveButtonListener() {
        return null;
    }

    /**
     * This method must be overridden on any dialog that shows
     * a positive button.
     */
    protected boolean isPositiveButtonEnabled() {
        return false;
    }

    /**
     * SUBCLASSES SHOULD OVERRIDE THIS METHOD WHEN REQUIRES
     * DATA TO BE LOADED AND/OR EXECUTE ANY ASYNC TASK
     * BEFORE THE MESSAGE IS SHOWN. They must call
     * {@link #onDataLoaded} once the data is available.
     */
    protected void loadData() {
        // Dialogs with nothing to load switch to the message view immediately.
        onDataLoaded();
    }

    /**
     * Switches from the loading view to the message view and fills in the message.
     */
    protected void onDataLoaded() {
        ((ViewSwitcher) root).showNext();
        // The lookup goes through root rather than the dialog, so it also works when called from
        // onCreateDialog before the dialog exists.
        TextView tv = (TextView) root.findViewById(2131755345);
        tv.setText(getMessage());
    }

    // ******************* PRIVATE/PROTECTED METHODS ***********************
    /**
     * GENERICS FOR THIS CLASS
     * THESE SHOULD BE OVERRIDDEN FOR ANY CLASS
     * (errors/successes) THAT EXTENDS THIS DIALOG.
     */
    protected String getTitle() {
        // Title and message of the plain dialog that is returned for unhandled statuses.
        return getActivity().getResources().getString(R.string.motorola_message_view_smime_dialog_title);
    }

    protected String getMessage() {
        return getActivity().getResources()
                .getString(R.string.motorola_message_view_smime_dialog_text);
    }

    private View initView() {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // Inflated with no parent; AlertDialog.Builder.setView attaches it.
        root = layoutInflater.inflate(
                2130968674, null);
        return root;
    }
}
