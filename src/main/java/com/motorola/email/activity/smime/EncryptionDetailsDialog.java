package com.motorola.email.activity.smime;

import android.app.Dialog;
import android.os.Bundle;

/**
 * THIS CLASS SHOULD BE EXTENDED BY ALL CLASSES THAT WILL BE RESPONSIBLE
 * TO SHOW THE ENCRYPTION DETAILS FOR EACH DIFFERENT MESSAGE AND FOR EACH
 * DIFFERENT STATUS (success/error) OF THE DECRYPTION.<br>
 * <br>
 * This class implements the dialog that shows that information.
 * It is ready to extend, prepared to provide different texts and behaviors
 * for the dialog according to the extension.<br>
 * <br>
 * USE {@link EncryptionDetailsDialog#newInstance} to instantiate the appropriate dialog
 * according to the encryption status.<br>
 * <br>
 * To show the dialog create an instance of that class and use
 * DialogFragment#show as you show any other dialog.<br>
 *
 */
public class EncryptionDetailsDialog extends SmimeDetailsDialog {

    /**
     * Represents the set of every possible encryption status to handle.<br>
     * <br>
     * This enum value indicates the status how the decryption went.<br>
     * <br>
     * For states not handled by a specific dialog
     * {@link EncryptionDetailsDialog#newInstance} returns a plain {@link SmimeDetailsDialog}.
     *
     */
    public enum EncryptionStatus {
        // ********** Unsupported state *************
        /** Validation is unknown/unfinished */
        UNKNOWN,

        // ********** Success states *************
        /** The message was successfully decrypted */
        SUCCESS,

        // ********** Error states *************
        /** There is no private key to decrypt the message */
        NO_PRIVATE_KEY,

        /** Means the program is trying to use an unsupported algorithm encryption */
        PROTOCOL_NOT_SUPPORTED,

        /** A generic message used as a protective measure */
        GENERAL_ERROR,

        /** Means that the message is compressed so it cannot be opened */
        COMPRESSED_MESSAGE
    }

    /**
     * Read from the dialog arguments when the dialog is created.
     */
    protected EncryptionStatus mStatus = EncryptionStatus.UNKNOWN;

    /**
     * Use this method to create a new instance of {@link EncryptionDetailsDialog}
     * appropriated to the provided {@link EncryptionStatus} and
     * binds it to the provided message.
     *
     * @param status A value to indicate the state in which the message
     *        decryption was left.
     * @param messageId Indicates which message the dialog is related to.
     *
     * @return An instance of {@link SmimeDetailsDialog} appropriated to
     * the provided {@link EncryptionStatus}.
     */
    public static SmimeDetailsDialog newInstance(
            EncryptionStatus status, long messageId) {

        SmimeDetailsDialog dialog;
        // Only SUCCESS shows certificate details. The four error states share one message dialog,
        // and UNKNOWN gets the plain base dialog.
        switch (status) {
            case SUCCESS:
                dialog = EncryptionCertificateDialog.newInstance(messageId);
                break;

            case NO_PRIVATE_KEY:
            case PROTOCOL_NOT_SUPPORTED:
            case GENERAL_ERROR:
            case COMPRESSED_MESSAGE:
                dialog = EncryptionMessageDialog.newInstance(status);
                break;

            case UNKNOWN:
            default:
                dialog = SmimeDetailsDialog.newInstance();
                break;
        }

        // Arguments are attached here for every branch, because the per-class factories set none.
        Bundle args = new Bundle();
        // The message id is stored under "account_id", and EncryptionCertificateDialog reads it
        // back by that same key.
        args.putLong("account_id", messageId);
        // An enum is Serializable, so the status survives when the framework recreates the
        // fragment from its arguments.
        args.putSerializable("status", status);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must be set before super.onCreateDialog, which builds the title from mStatus right away.
        // Subclasses switch on it, so a missing "status" argument would leave it null and make
        // those switches throw.
        mStatus = (EncryptionStatus) getArguments()
                .getSerializable("status");

        return super.onCreateDialog(savedInstanceState);
    }
}
