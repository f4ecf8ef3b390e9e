package com.motorola.email.activity.smime;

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
        return 2131427745;
    }

    @Override
    protected int getPositiveButtonTextId() {
        return 2131427744;
    }

    @Override
    protected String getTitle() {
        return getString(2131427663);
    }

    @Override
    protected String getMessage() {
        return getString(2131427664);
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
