package com.motorola.email.activity.smime;

import com.motorola.email.R;

/**
 * This class has an specific layout-default behavior for those cases
 * where the {@link com.motorola.emailcommon.provider.Account} found
 * at the database does not have a personal certificated configured.<br>
 * <br>
 * It does not have and specific functionality. All basic class
 * implementation enough.
 *
 */
public class InexistentPersonalCertDialog extends GenericSmimeErrorDialog {

    @Override
    protected int getNegativeButtonTextId() {
        // Takes the text that GenericSmimeErrorDialog gives its positive button, because the
        // negative button is the only one shown here.
        return R.string.okay_action;
    }

    /**
     * This dialog shows no positive button.
     */
    @Override
    protected int getPositiveButtonTextId() {
        // Never read, because isPositiveButtonEnabled returns false and the base dialog then adds
        // no positive button.
        return 0;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.motorola_unexistent_certificate_error_title);
    }

    @Override
    protected String getMessage() {
        return getString(R.string.motorola_unexistent_certificate_error_body);
    }

    @Override
    protected boolean isNegativeButtonEnabled() {
        return true;
    }

    @Override
    protected boolean isPositiveButtonEnabled() {
        // Any button press or dismissal ends in onNegativeButtonClicked.
        return false;
    }

}
