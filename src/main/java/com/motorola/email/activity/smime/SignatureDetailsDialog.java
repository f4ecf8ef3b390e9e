package com.motorola.email.activity.smime;

import android.app.Dialog;
import android.os.Bundle;

/**
 * THIS CLASS SHOULD BE EXTENDED BY ALL CLASSES THAT WILL BE RESPONSIBLE
 * TO SHOW THE SIGNATURE DETAILS FOR EACH DIFFERENT MESSAGE AND FOR EACH
 * DIFFERENT STATUS (success/error) OF THE VALIDATION.<br>
 * <br>
 * This class implements the dialog that shows that information.
 * It is ready to extend, prepared to provide different texts and behaviors
 * for the dialog according to the extension.<br>
 * <br>
 * USE {@link SignatureDetailsDialog#newInstance} to instantiate the appropriate dialog
 * according to the signature status.<br>
 * <br>
 * To show the dialog create an instance of that class and use
 * DialogFragment#show as you show any other dialog.<br>
 *
 */
public class SignatureDetailsDialog extends SmimeDetailsDialog {

    /**
     * Represents the set of every possible signature status to handle: while validation of
     * messages signatures are unsuccessful or succeeded.<br>
     * <br>
     * This enum value indicates the status how the validation went.<br>
     * <br>
     * For states not handled by a specific dialog
     * {@link SignatureDetailsDialog#newInstance} returns a plain {@link SmimeDetailsDialog}.
     *
     */
    public enum SignatureStatus {
        // ********** Unsupported signature state *************
        /** Validation is unknown/unfinished */
        UNKNOWN,

        // ********** Success states *************

        /** The message was successfully signed */
        SUCCESS,

        /** The message was successfully signed and encrypted */
        SUCCESS_ENCRYPTED,

        // ********** Error states *************
        /** The signed content was modified */
        MODIFIED_CONTENT,

        /** On a success signature validation, this state identifies if the used certificate
         * is already expired */
        EXPIRED_CERTIFICATE,

        /** If the certificate is not valid for the so called 'mailbox'
         * which signed the message */
        INVALID_SENDER,

        /** On succeeded validation, this state identifies if we don't have
         * the certificate root loaded */
        UNKNOWN_AUTHORITY,

        /** A generic message used as a protective measure */
        GENERAL_ERROR
    }

    /**
     * Read from the dialog arguments when the dialog is created.
     */
    protected SignatureStatus mStatus = SignatureStatus.UNKNOWN;

    /**
     * Use this method to create a new instance of {@link SignatureDetailsDialog}
     * appropriated to the provided {@link SignatureStatus} and
     * binds it to the provided message.
     *
     * @param status A value to indicate the state in which the signature
     *        validation was left.
     * @param messageId Indicates which message the dialog is related to.
     *
     * @return An instance of {@link SmimeDetailsDialog} appropriated to
     * the provided {@link SignatureStatus}.
     */
    public static SmimeDetailsDialog newInstance(
            SignatureStatus status, long messageId) {

        SmimeDetailsDialog dialog;
        // Statuses whose validation left a certificate to describe show its details.
        // MODIFIED_CONTENT and GENERAL_ERROR show only a message, and UNKNOWN gets the plain base
        // dialog.
        switch (status) {
            case SUCCESS:
            case SUCCESS_ENCRYPTED:
            case EXPIRED_CERTIFICATE:
            case INVALID_SENDER:
            case UNKNOWN_AUTHORITY:
                dialog = SignatureCertificateDialog.newInstance(messageId);
                break;

            case MODIFIED_CONTENT:
            case GENERAL_ERROR:
                dialog = SignatureMessageDialog.newInstance(status);
                break;

            case UNKNOWN:
            // UNHANDLED STATE
            default:
                dialog = SmimeDetailsDialog.newInstance();
                break;
        }

        // Arguments are attached for every branch, including the plain base dialog, which never
        // reads them.
        Bundle args = new Bundle();
        // Read back in onCreateDialog; the enum is Serializable, so it survives fragment
        // recreation.
        args.putSerializable("status", status);
        // SignatureCertificateDialog reads this key. EncryptionDetailsDialog stores its message id
        // under "account_id" instead, so the two keys are not interchangeable.
        args.putLong("message_id", messageId);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set before super.onCreateDialog, because the base class builds the title from mStatus
        // immediately. A missing "status" argument would leave it null and make the subclass
        // switches throw.
        mStatus = (SignatureStatus) getArguments()
                .getSerializable("status");

        return super.onCreateDialog(savedInstanceState);
    }
}
