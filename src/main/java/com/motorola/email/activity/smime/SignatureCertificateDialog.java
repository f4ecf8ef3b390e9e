/*
 * Shows the certificate that signed a message, with wording chosen by the signature status.
 * onCreateDialog restores the message and creates a task tracker before the parent chain sets
 * mStatus and the base dialog calls loadData. loadData runs LoadCertificateInfo, which reads the
 * message's S/MIME signature, converts it to X.509 certificates and stores info for the first one
 * in mCi. onSuccess then calls onDataLoaded, which fills the view from getMessage. The title comes
 * from getTitle, which the base dialog reads before the data loads.
 */
package com.motorola.email.activity.smime;

import android.app.Dialog;
import android.os.Bundle;

import com.android.email.activity.eas.CertificationUtils;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.motorola.email.CertificateUtilities;
import com.motorola.email.MotorolaCertificateUtilities;
import com.motorola.email.R;
import com.motorola.emailcommon.provider.Message;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * Implements the dialog for signed messages that shows
 * the certificate details which was used to sign the message.
 *
 */
public class SignatureCertificateDialog
        extends SignatureDetailsDialog   {

    private LoadCertificateInfo mLoadCertificateTask;
    private Message mMessage;
    private EmailAsyncTask.Tracker mTaskTracker;
    /**
     * Null until the background task finds a certificate. It also stays null when the signature is
     * missing or converts to no certificates, and getMessage then falls back to error texts.
     */
    private CertificateUtilities.CertificateInfo mCi = null;

    /**
     * Use this method to create a new instance of {@link SignatureCertificateDialog}.
     *
     * @param messageId The id of the message for which this dialog shows
     *        certificate details.
     *
     * @return An instance of {@link SignatureCertificateDialog}.
     */
    public static SmimeDetailsDialog newInstance(long messageId) {
        return new SignatureCertificateDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The id comes from the "message_id" argument that SignatureDetailsDialog.newInstance
        // stores. The restored message is used later by the background task to read its signature.
        mMessage = Message.restoreMessageWithId(getActivity(),
                getArguments().getLong("message_id"));
        mTaskTracker = new EmailAsyncTask.Tracker();
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected String getMessage() {
        int messageId;
        // The intro text follows the status only when certificate info exists. For example,
        // EXPIRED_CERTIFICATE selects the expired-certificate text, while a status with no case of
        // its own, such as GENERAL_ERROR, gets the generic signature error text.
        if(mCi != null) {
            switch (mStatus) {
                case SUCCESS:
                    messageId = R.string.motorola_message_view_smime_dialog_signature_text;
                    break;

                case SUCCESS_ENCRYPTED:
                    messageId = R.string.motorola_message_view_smime_dialog_signature_encryption_text;
                    break;

                case EXPIRED_CERTIFICATE:
                    messageId = R.string.motorola_message_view_smime_dialog_signature_error_expired_certificate_text;
                    break;

                case INVALID_SENDER:
                    messageId = R.string.motorola_message_view_smime_dialog_signature_error_invalid_sender_text;
                    break;

                case UNKNOWN_AUTHORITY:
                    messageId = R.string.motorola_message_view_smime_dialog_signature_error_unknown_authority_text;
                    break;

                default:
                    messageId = R.string.motorola_message_view_smime_dialog_signature_error_text;
                    break;
            }
        } else {
            // The certificate info doesn't exist
            messageId = R.string.motorola_message_view_smime_dialog_signature_error_text;
        }

        String message = getActivity().getResources().getString(messageId);
        String resourceString;

        // Every status, listed or default, produces the same detail line. Only the intro text
        // chosen above differs between statuses.
        if(mCi != null) {
            switch (mStatus) {
                case SUCCESS:
                case SUCCESS_ENCRYPTED:
                case EXPIRED_CERTIFICATE:
                case INVALID_SENDER:
                case UNKNOWN_AUTHORITY:
                default:
                    // The subject's common name is shown, or the subject email when the common
                    // name is null, followed by the expiration date.
                    resourceString = getString(R.string.motorola_message_view_smime_dialog_details_signature_certificate,
                        mCi.mSubjectCommonName != null? mCi.mSubjectCommonName :
                            mCi.mSubjectEmail, mCi.mExpirationDate);
                    break;
            }
        } else {
            // The certificate info doesn't exist
            resourceString =
                getString(R.string.motorola_message_view_smime_dialog_details_error);
        }

        // With EXPIRED_CERTIFICATE and loaded info, the result is the expired-certificate intro
        // immediately followed by the certificate detail line. With no info, it is the generic
        // error intro followed by the details error text.
        return message + resourceString;
    }

    @Override
    protected String getTitle() {
        String title;
        // The title depends only on mStatus, not on whether certificate info loaded. The base
        // dialog computes it before loadData, so it is fixed when the dialog is built.
        switch (mStatus) {
            case SUCCESS:
                title = getActivity().getResources()
                    .getString(R.string.motorola_message_view_smime_dialog_signature_title);
                break;

            case SUCCESS_ENCRYPTED:
                title = getActivity().getResources()
                    .getString(R.string.motorola_message_view_smime_dialog_signature_encryption_title);
                break;

            case EXPIRED_CERTIFICATE:
            case INVALID_SENDER:
            case UNKNOWN_AUTHORITY:
            case MODIFIED_CONTENT:
            case GENERAL_ERROR:
            case UNKNOWN:
            default:
                title = getActivity().getResources()
                    .getString(R.string.motorola_message_view_smime_dialog_signature_error_title);
                break;
        }
        return title;
    }

    @Override
    protected void loadData() {
        // loadData is only valid after onCreateDialog has created the tracker that the task
        // registers with.
        if(mTaskTracker == null) {
            throw new IllegalStateException("There is no task tracker set for this SignatureCertificateDialog!");
        }
        mLoadCertificateTask = new LoadCertificateInfo(mTaskTracker);
        mLoadCertificateTask.executeSerial();
    }

    @Override
    public void onDestroy() {
        // Cancels tasks registered with this tracker before the fragment is torn down.
        mTaskTracker.cancellAllInterrupt();
        super.onDestroy();
    }

    private class LoadCertificateInfo extends EmailAsyncTask<Void, Void, Void> {

        public LoadCertificateInfo(EmailAsyncTask.Tracker tracker) {
            super(tracker);
        }

        @Override
        protected Void doInBackground(Void... params) {
            CertificateUtilities certificateUtils = MotorolaCertificateUtilities.getInstance();
            // A null signature skips the lookup entirely, leaving mCi null.
            String signature = mMessage.getSMIMESignature(getActivity());
            if(signature != null) {
                ArrayList<X509Certificate> mCertifications = CertificationUtils.convertCertificates(signature);
                // Only the first certificate of the converted list is inspected. A null or empty
                // list leaves mCi null.
                if((mCertifications != null) &&
                        (mCertifications.size() != 0 )) {
                    mCi = certificateUtils.getCertificateInformation(getActivity(),
                            mCertifications.get(0));
                }
            }
            return null;
        }

        @Override
        protected void onSuccess(Void result) {
            // Fires only on successful completion, so the message view is filled after mCi has its
            // final value.
            onDataLoaded();
        }
    }
}
