package com.motorola.email.activity.smime;

import com.motorola.email.R;

/**
 * Implements the dialog for encrypted messages with generic error messages.
 */
public class EncryptionMessageDialog extends EncryptionDetailsDialog {

    /**
     * Use this method to create a new instance of {@link EncryptionMessageDialog}
     * with the given status.
     *
     * @param status The state of the message.
     *        For the list of possible states see {@link EncryptionDetailsDialog.EncryptionStatus}.
     *
     * @return An instance of {@link EncryptionMessageDialog}.
     */
    public static SmimeDetailsDialog newInstance(EncryptionStatus status) {
        // mStatus comes from the "status" argument set by EncryptionDetailsDialog.newInstance, not
        // from this parameter.
        return new EncryptionMessageDialog();
    }

    @Override
    protected String getMessage() {
        int message;
        // Each error state has its own text. SUCCESS and UNKNOWN are never routed here by the
        // factory, and they would get the fallback text.
        switch (mStatus) {
            case NO_PRIVATE_KEY:
                message = R.string.motorola_message_view_smime_dialog_encryption_error_no_private_key_text;
                break;
                
            case PROTOCOL_NOT_SUPPORTED:
                message = R.string.motorola_message_view_smime_dialog_encryption_error_unknown_protocol_text;
                break;

            case GENERAL_ERROR:
                message = R.string.motorola_message_view_smime_dialog_encryption_error_general_text;
                break;

            case COMPRESSED_MESSAGE:
                message = R.string.motorola_message_view_smime_dialog_encryption_error_compressed_text;
                break;

            default:
                // If in debug indicates something went wrong and needs to be handled!
                message = R.string.motorola_message_view_smime_dialog_encryption_error_text;
                break;
        }
        // The string is resolved through getActivity(), so this only works while the fragment is
        // attached.
        return getActivity().getResources().getString(message);
    }

    @Override
    protected String getTitle() {
        String title;
        // Every status gets the same title.
        switch (mStatus) {
            case NO_PRIVATE_KEY:
            case PROTOCOL_NOT_SUPPORTED:
            case GENERAL_ERROR:
            case COMPRESSED_MESSAGE:
            default:
                title = getActivity().getResources()
                    .getString(R.string.motorola_message_view_smime_dialog_encryption_error_title);
                break;
        }
        return title;
    }
}
