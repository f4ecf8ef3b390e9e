package com.motorola.email.activity.smime;

import com.motorola.email.R;

/**
 * This class has an specific layout-default behavior for those cases
 * where the {@link com.motorola.emailcommon.provider.Account} found
 * at the database has an NOT BLANK but EXPIRED certificate configured.<br>
 * <br>
 * It does not have and specific functionality. All basic class
 * implementation enough.
 *
 */
public class ExpiredPersonalCertDialog extends GenericSmimeErrorDialog {

    /**
     * Creates the instance for the case when there is an account expired personal
     * certificate configured.<br>
     *
     * @param errorFlag A flag to be returned under {@link GenericSmimeErrorDialog.Callback}
     *        to indicate how to continue the flow.
     *
     * @return An instance of {@link ExpiredPersonalCertDialog}
     */
    public static ExpiredPersonalCertDialog newInstance(int errorFlag) {
        ExpiredPersonalCertDialog dialog = new ExpiredPersonalCertDialog();
        // This dialog sets no arguments. The flag survives recreation only through the state that
        // GenericSmimeErrorDialog saves and restores.
        dialog.mErrorFlag = errorFlag;
        return dialog;
    }

    /**
     * Uses the same button texts as GenericSmimeErrorDialog; only the title and the message
     * differ.
     */
    @Override
    protected int getNegativeButtonTextId() {
        return R.string.cancel_action;
    }

    @Override
    protected int getPositiveButtonTextId() {
        return R.string.okay_action;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.motorola_expired_certificate_error_title);
    }

    @Override
    protected String getMessage() {
        return getString(R.string.motorola_expired_certificate_error_body);
    }

    @Override
    protected boolean isNegativeButtonEnabled() {
        return true;
    }

    @Override
    protected boolean isPositiveButtonEnabled() {
        return true;
    }
}
