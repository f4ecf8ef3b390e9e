/*
 * Shows the certificate behind a successfully decrypted message. onCreateDialog resolves the
 * account and creates a task tracker, then calls the parent chain, where the base dialog builds
 * the view and calls loadData. loadData starts LoadCertificateInfo, which looks up the account's
 * personal certificate info into mPci. Its onSuccess calls onDataLoaded, which swaps in the
 * message view and fills it from getMessage. Both fields must be set before super.onCreateDialog,
 * because loadData runs inside that call.
 */
package com.motorola.email.activity.smime;

import android.app.Dialog;
import android.os.Bundle;

import com.android.emailcommon.utility.EmailAsyncTask;
import com.motorola.email.CertificateUtilities;
import com.motorola.email.MotorolaCertificateUtilities;
import com.motorola.email.R;
import com.motorola.emailcommon.provider.Account;

/**
 * Implements the dialog for encrypted messages that succeeded to show
 * the details of the account's personal certificate.
 *
 */
public class EncryptionCertificateDialog
        extends EncryptionDetailsDialog   {

    private LoadCertificateInfo mLoadCertificateTask;
    private Account mAccount;
    private EmailAsyncTask.Tracker mTaskTracker;
    /**
     * Stays null until the background lookup finishes and assigns it. If the lookup yields null,
     * getMessage shows the generic details error text instead of certificate data.
     */
    private CertificateUtilities.PersonalCertificateInfo mPci = null;


    /**
     * Use this method to create a new instance of {@link EncryptionCertificateDialog}.
     *
     * @param messageId The id of the message for which this dialog shows
     *        certificate details.
     *
     * @return An instance of {@link EncryptionCertificateDialog}.
     */
    public static SmimeDetailsDialog newInstance(long messageId) {
        return new EncryptionCertificateDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The long stored under "account_id" is the message id that
        // EncryptionDetailsDialog.newInstance puts there. It is resolved to its account here, and
        // the account's mCertAlias is later read by LoadCertificateInfo.
        mAccount = Account.getAccountForMessageId(getActivity(), getArguments().getLong("account_id"));
        mTaskTracker = new EmailAsyncTask.Tracker();
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected String getMessage() {
        String message = getString(R.string.motorola_message_view_smime_dialog_encryption_text);
        String resourceString;
        // With certificate info, every status takes the same branch. The detail line uses the
        // common name, or the email when the common name is null, plus the expiration date.
        if (mPci != null) {
            switch (mStatus) {
                case SUCCESS:
                default:
                    resourceString = getString(R.string.motorola_message_view_smime_dialog_details_encryption_certificate,
                            mPci.mCommonName == null ? mPci.mEmail : mPci.mCommonName,
                                    mPci.mExpirationDate);
                    break;
            }
        } else {
            resourceString = getString(R.string.motorola_message_view_smime_dialog_details_error);
        }

        // The encryption intro text and the details text are joined directly, with no separator
        // added here.
        return message + resourceString;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.motorola_message_view_smime_dialog_encryption_title);
    }

    @Override
    protected void loadData() {
        // loadData is only valid after onCreateDialog has created the tracker, since the task must
        // register with it.
        if(mTaskTracker == null) {
            throw new IllegalStateException("There is no task tracker for EncryptionCertificateDialog!");
        }
        mLoadCertificateTask = new LoadCertificateInfo(mTaskTracker);
        mLoadCertificateTask.executeSerial();
    }

    @Override
    public void onDestroy() {
        // Cancels tasks registered with this tracker before the fragment goes away, so the load
        // does not outlive the dialog.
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
            // Runs in the task's background step. mPci is read by getMessage only after onSuccess
            // calls onDataLoaded.
            mPci = certificateUtils.getPersonalCertificateInformation(getActivity(), mAccount.mCertAlias);

            return null;
        }

        @Override
        protected void onSuccess(Void result) {
            onDataLoaded();
        }
    }
}
