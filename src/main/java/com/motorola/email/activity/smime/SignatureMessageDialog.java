package com.motorola.email.activity.smime;

import com.motorola.email.R;

/**
 * Implements the error dialog for those messages signed that found
 * some message body modification/corruption or a general error.
 */
public class SignatureMessageDialog extends SignatureDetailsDialog {

    /**
     * Use this method to create a new instance of {@link SignatureMessageDialog}.
     *
     * @param status The signature state of the message.
     *
     * @return An instance of {@link SignatureMessageDialog}.
     */
    public static SmimeDetailsDialog newInstance(SignatureStatus status) {
        // mStatus comes from the "status" argument set by SignatureDetailsDialog.newInstance, not
        // from this parameter.
        return new SignatureMessageDialog();
    }

    @Override
    protected String getMessage() {
        int message;
        // Only the two states the factory routes here have their own text; any other state gets
        // the fallback text.
        switch (mStatus) {
            case MODIFIED_CONTENT:
                message = R.string.motorola_message_view_smime_dialog_signature_error_modified_content_text;
                break;

            case GENERAL_ERROR:
                message = R.string.motorola_message_view_smime_dialog_signature_error_general_text;
                break;

            default:
                // If in debug indicates something went wrong and needs to be handled!
                message = R.string.motorola_message_view_smime_dialog_signature_error_text;
                break;
        }

        return getActivity().getResources().getString(message);
    }

    @Override
    protected String getTitle() {
        String title;
        // Every status shares one title.
        switch (mStatus) {
            case MODIFIED_CONTENT:
            case GENERAL_ERROR:
            default:
                title = getActivity().getResources()
                    .getString(R.string.motorola_message_view_smime_dialog_signature_error_title);
                break;
        }
        return title;
    }
}
