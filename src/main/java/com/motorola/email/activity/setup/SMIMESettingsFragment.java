/*
 * Lets the user set one account's S/MIME options: encryption and signature algorithms, whether
 * each is on by default, and the certificate to use. Every edit goes into the in-memory Account,
 * and onPause writes it to the provider only if mSaveOnExit was set. onCreate loads the account
 * and wires up the preferences. It then either fills them at once or first runs a quick check that
 * the stored certificate alias still exists. Choosing a certificate starts the requester activity,
 * and its result runs a full check in CheckCertificateTask. That task's progress values reach
 * reportProgress, which shows or dismisses the progress dialog tagged "PFrag".
 */
package com.motorola.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.TextUtils;
import android.util.Log;

import com.android.email.Controller;
import com.android.email.SecurityPolicy;
import com.motorola.email.encryption.CryptographicModeHelper;
import com.motorola.emailcommon.CommonUtilities;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.utility.EmailLogger;
import com.motorola.emailcommon.utility.Utility;
import com.motorola.motoemail.Email;
import com.motorola.motoemail.R;

/**
 * Holds the preference screen's state for one account between onCreate and onPause; the nested
 * dialog fragments call back into it through their target fragment.
 */
public class SMIMESettingsFragment extends PreferenceFragment {

    /**
     * Set between onAttach and onDetach. reportProgress touches the FragmentManager only while
     * this is true.
     */
    private boolean mAttached;
    /**
     * The certificate check now running. A new pick in onActivityResult interrupts it and replaces
     * it, and onDestroy cancels it.
     */
    private CheckCertificateTask mCheckCertTask;
    /**
     * Set by every edit path; onPause commits only when it is true. No shown code sets it back to
     * false, so each later pause commits again.
     */
    private boolean mSaveOnExit = false;

    private long mAccountId;
    private Account mAccount;

    /**
     * -1 means the task has not reported progress yet. Otherwise it holds the last value, which
     * onResume replays so the dialog matches the task after a detach.
     */
    private int mState = -1;
    /**
     * Cached dialog fragment. It may be null after recreation, so recoverAndDismissDialogManager
     * looks it up again by its tag.
     */
    private ProgressDialogFragment mProgressDialog;

    PreferenceCategory mEncryptionCategory;
    ListPreference mEncryptionPref;
    CheckBoxPreference mEncryptionDefaultPref;
    PreferenceCategory mSignatureCategory;
    ListPreference mSignaturePref;
    CheckBoxPreference mSignatureDefaultPref;

    PreferenceScreen mCertificatePref;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fragment arguments win over the activity's intent extra; with neither, the id falls back
        // to -1.
        Bundle args = getArguments();
        if (args != null) {
            mAccountId = args.getLong("SMIMESettingsFragment.account_id");
        }
        else {
            mAccountId = getActivity().getIntent().getLongExtra("SMIMESettingsFragment.account_id", -1);
        }
        // Saved state overrides both sources. The parcelled account keeps unsaved edits across
        // recreation, so the provider reload below is skipped.
        if (savedInstanceState != null) {
            mAccount = savedInstanceState.getParcelable("SMIMESettingsFragment.account");
            mAccountId = savedInstanceState.getLong("SMIMESettingsFragment.account_id");
            getActivity().setTitle(savedInstanceState.getString("SMIMESettingsFragment.title"));
        }
        if (Email.DEBUG) {
            Log.d("Email", "SMIMESettingsFragment onCreate: accountId=" + mAccountId);
        }

        // Must run before the findPreference calls below, which cast whatever this XML declares.
        addPreferencesFromResource(R.xml.account_settings_preference_smime);

        if (mAccount == null) {
            mAccount = Account.restoreAccountWithId(getActivity(), mAccountId);
        }

        mEncryptionPref = (ListPreference) findPreference("motorola_smime_encryption");
        // Shows the persisted entry label until loadSettings puts in the account's own value.
        mEncryptionPref.setSummary(mEncryptionPref.getEntry());
        mEncryptionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            // newValue is the chosen entry value as a string. Its index maps it to the display
            // label, and its int form goes into the account. For example, choosing the entry whose
            // value is "2" makes mEncryptedAlgorithm 2 and marks the settings for saving.
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final String summary = newValue.toString();
                    int index = mEncryptionPref.findIndexOfValue(summary);
                    mEncryptionPref.setSummary(mEncryptionPref.getEntries()[index]);
                    mAccount.mEncryptedAlgorithm = Integer.parseInt(summary);
                    mSaveOnExit = true;
                    return true;
            }
        });

        mSignaturePref = (ListPreference) findPreference("motorola_smime_signature");
        mSignaturePref.setSummary(mSignaturePref.getEntry());
        mSignaturePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            // Works like the encryption listener, but stores the parsed value in mSignedAlgorithm.
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final String summary = newValue.toString();
                    int index = mSignaturePref.findIndexOfValue(summary);
                    mSignaturePref.setSummary(mSignaturePref.getEntries()[index]);
                    mAccount.mSignedAlgorithm = Integer.parseInt(summary);
                    mSaveOnExit = true;
                    return true;
            }
        });

        // Restrict the algorithm lists in cryptographic mode 1
        if (CryptographicModeHelper.getCryptographicMode() == 1) {
            // In cryptographic mode 1, both lists are swapped for restricted arrays. A stored
            // algorithm that is not among the new values falls back to the first value and is
            // marked for saving. For example, with values {"x","y"} and a stored value not equal
            // to either, mEncryptedAlgorithm becomes the parsed "x".
            String[] encEntryValues = getResources().getStringArray(R.array.smime_enc_fips140_isolation);
            mEncryptionPref.setEntries(R.array.smime_encryption_algorithms_fips140_isolation);
            mEncryptionPref.setEntryValues(encEntryValues);
            boolean valid = false;
            // Compares by string form, because the entry values are strings and the account field
            // is an int.
            for (final String key : encEntryValues) {
                if (key.equals(String.valueOf(mAccount.mEncryptedAlgorithm))) {
                    valid = true;
                }
            }

            if (!valid) {
                mAccount.mEncryptedAlgorithm = Integer.parseInt(encEntryValues[0]);
                mSaveOnExit = true;
            }

            // Same check for the signature list; valid is reset first because the encryption check
            // left it set.
            String[] signEntryValues = getResources().getStringArray(R.array.smime_sign_fips140_isolation);
            mSignaturePref.setEntries(R.array.smime_signature_algorithms_fips140_isolation);
            mSignaturePref.setEntryValues(signEntryValues);
            valid = false;
            for (final String key : signEntryValues) {
                if (key.equals(String.valueOf(mAccount.mSignedAlgorithm))) {
                    valid = true;
                }
            }

            if (!valid) {
                mAccount.mSignedAlgorithm = Integer.parseInt(signEntryValues[0]);
                mSaveOnExit = true;
            }
        }

        mEncryptionDefaultPref = (CheckBoxPreference) findPreference("motorola_smime_encryption_default");
        mEncryptionDefaultPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The checkbox passes a Boolean, whose "true" or "false" string is parsed back
                // into a Boolean for the account setter.
                mAccount.setSMIMEEncryptionDefault(new Boolean(newValue.toString()));
                mSaveOnExit = true;
                return true;
            }
        });

        mSignatureDefaultPref = (CheckBoxPreference) findPreference("motorola_smime_signature_default");
        mSignatureDefaultPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mAccount.setSMIMESignatureDefault(new Boolean(newValue.toString()));
                mSaveOnExit = true;
                return true;
            }
        });

        mCertificatePref = (PreferenceScreen) findPreference("motorola_smime_certificate");
        mEncryptionCategory = (PreferenceCategory) findPreference("motorola_smime_encryption_category");
        mSignatureCategory = (PreferenceCategory) findPreference("motorola_smime_signature_category");

        // For a non-CAC account with a stored alias, the fast check runs first. Its onPostExecute
        // calls loadSettings, so the preferences are filled only after the check. Every other
        // account is filled at once.
        if (!mAccount.mCACUsage && !TextUtils.isEmpty(mAccount.mCertAlias)) {
            mCheckCertTask = (CheckCertificateTask) new CheckCertificateTask(true).
                    executeOnExecutor(CommonUtilities.THREAD_POOL_EXECUTOR, mAccount.mCertAlias);
        }
        else {
            loadSettings();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the working account with its unsaved edits, plus the id and title; onCreate
        // restores all three.
        outState.putParcelable("SMIMESettingsFragment.account", mAccount);
        outState.putLong("SMIMESettingsFragment.account_id", mAccountId);
        outState.putString("SMIMESettingsFragment.title", (String) getActivity().getTitle());
    }

    /**
     * A non-empty alias enables both algorithm categories and sets the CAC flag only when the
     * alias equals the CAC option string. An empty alias disables the categories, clears both
     * fields and shows the placeholder summary. It does not change mSaveOnExit.
     */
    private void setCertificate(String certAlias) {
        if (!TextUtils.isEmpty(certAlias)) {
            setSettingsEnabled(true);
            mAccount.mCertAlias = certAlias;
            if (getString(R.string.accountsettings_smime_cac_option).equals(certAlias)) {
                mAccount.mCACUsage = true;
            }
            else {
                mAccount.mCACUsage = false;
            }
            mCertificatePref.setSummary(certAlias);
        }
        else {
            setSettingsEnabled(false);
            mAccount.mCertAlias = "";
            mAccount.mCACUsage = false;
            mCertificatePref.setSummary(R.string.accountsettings_smime_certificate_select_summary);
        }
    }

    private void setSettingsEnabled(final boolean e) {
        mEncryptionCategory.setEnabled(e);
        mSignatureCategory.setEnabled(e);
    }

    /**
     * Copies the account into every preference. It runs after each certificate change so the
     * screen follows the account.
     */
    private void loadSettings() {
        setCertificate(mAccount.mCertAlias);
        mCertificatePref.setEnabled(true);
        // Clicking disables the preference until onActivityResult enables it again, which blocks a
        // second requester launch while one is open.
        mCertificatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                onCertificateRequested();
                mCertificatePref.setEnabled(false);
                return true;
            }
        });

        // The values are kept as ints in the account but as strings in ListPreference, hence the
        // boxing and toString.
        Integer value = mAccount.mEncryptedAlgorithm;
        mEncryptionPref.setValue(value.toString());
        mEncryptionPref.setSummary(mEncryptionPref.getEntry());

        value = mAccount.mSignedAlgorithm;
        mSignaturePref.setValue(value.toString());
        mSignaturePref.setSummary(mSignaturePref.getEntry());

        mEncryptionDefaultPref.setChecked(mAccount.isSMIMEEncryptionDefault());
        mSignatureDefaultPref.setChecked(mAccount.isSMIMESignatureDefault());
    }

    private void onCertificateRequested() {
        // Request code 0 is the only case onActivityResult handles.
        final Intent intent = new Intent("com.android.emailcommon.REQUEST_CERT");
        intent.setData(Uri.parse("eas://com.android.emailcommon/certrequest"));
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Re-enabled for every result, undoing the disable done on click.
        mCertificatePref.setEnabled(true);
        Log.i("Email", "SMIMESettingsFragment onActivityResult: resultCode=" + resultCode);
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // A non-null alias interrupts any running check and starts a full-mode
                        // one. The account changes only if that check passes, in onPostExecute. A
                        // null alias changes nothing.
                        final String certAlias = data.getStringExtra("CertificateRequestor.alias");
                        if (certAlias != null) {
                            if (mCheckCertTask != null) {
                                Utility.cancelTaskInterrupt(mCheckCertTask);
                            }
                            mCheckCertTask = (CheckCertificateTask) new CheckCertificateTask(false).
                                    executeOnExecutor(CommonUtilities.THREAD_POOL_EXECUTOR, certAlias);
                        }
                        break;
                    // Cancelling the requester clears the certificate and marks the change for
                    // saving. Other result codes are ignored.
                    case Activity.RESULT_CANCELED:
                        mSaveOnExit = true;
                        setCertificate("");
                        break;
                }
        }
    }

    /**
     * States 0 and 1 make sure one progress dialog exists, found by tag first so it is not added
     * twice. Any other state dismisses it. While detached, only mState is recorded, and onResume
     * replays it.
     */
    public void reportProgress(int state) {
        mState = state;
        if (mAttached) {
            FragmentManager fm = getFragmentManager();
            switch (state) {
                case 0:
                case 1:
                    // Find or create the progress dialog fragment
                    mProgressDialog = (ProgressDialogFragment) fm.findFragmentByTag("PFrag");
                    if (mProgressDialog == null) {
                        // The state travels as the dialog's target request code.
                        mProgressDialog = ProgressDialogFragment.newInstance(SMIMESettingsFragment.this, state);
                        fm.beginTransaction().add(mProgressDialog, "PFrag").commit();
                    }
                    break;
                default:
                    recoverAndDismissDialogManager();
                    break;
            }
        }
    }

    /**
     * Recovers the dialog from the FragmentManager if the cached reference was lost.
     * dismissAllowingStateLoss lets this run even after the instance state has been saved.
     */
    private void recoverAndDismissDialogManager() {
        if (mProgressDialog == null) {
            FragmentManager fm = getFragmentManager();
            mProgressDialog = (ProgressDialogFragment) fm.findFragmentByTag("PFrag");
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a check that is still running so it does not report into a destroyed fragment.
        Utility.cancelTaskInterrupt(mCheckCertTask);
        mCheckCertTask = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mSaveOnExit) {
            // An alias equal to the placeholder summary (ignoring case) is treated as no
            // certificate before saving.
            if (mAccount.mCertAlias.compareToIgnoreCase(getString(R.string.accountsettings_smime_certificate_select_summary)) == 0) {
                mAccount.mCertAlias = "";
                mAccount.mCACUsage = false;
            }

            // When the CAC policy is on, only a CAC selection keeps its alias; any other alias is
            // cleared before the commit.
            if (SecurityPolicy.getInstance(getActivity()).getCACPolicy() && !mAccount.mCACUsage) {
                mAccount.mCertAlias = "";
            }
            if (Email.DEBUG) {
                Log.d("Email", "saving SMIME settings: " +
                        mAccount.mEncryptedAlgorithm + " | " +
                        mAccount.isSMIMEEncryptionDefault() + " | " +
                        mAccount.mSignedAlgorithm + " | " +
                        mAccount.isSMIMESignatureDefault() + " | " +
                        mAccount.mCertAlias + " | " +
                        mAccount.mCACUsage);
            }
            commitSettings();
        }
    }

    private void commitSettings() {
        // Writes only these five columns from the working account; the update goes through the
        // account's own update call.
        final ContentValues cv = new ContentValues();
        cv.put("certAlias", mAccount.mCertAlias);
        cv.put("motorola_flags", mAccount.mMotorolaFlags);
        cv.put("cacUsage", mAccount.mCACUsage);
        cv.put("encryptedAlgorithm", mAccount.mEncryptedAlgorithm);
        cv.put("signedAlgorithm", mAccount.mSignedAlgorithm);
        mAccount.update(getActivity(), cv);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replays the last progress state, which recreates or dismisses the dialog after the
        // fragment comes back.
        if (mState != -1) {
            reportProgress(mState);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read by reportProgress before it uses the FragmentManager.
        mAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAttached = false;
    }

    /**
     * Certificate chooser. Item 0 selects CAC. Other items clear the certificate if the CAC policy
     * is on, or else open the requester. The negative button clears the certificate. The target
     * fragment must be an SMIMESettingsFragment.
     */
    public static class chooseCertDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getActivity();
            CharSequence[] certOptions = ((Activity) context).getResources().
                    getTextArray(R.array.certificate_options);

            AlertDialog alertDialog =  new AlertDialog.Builder(context)
                    .setTitle(R.string.accountsettings_smime_choose_cert_title)
                    .setItems(certOptions, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            if (item == 0) {
                                ((SMIMESettingsFragment) getTargetFragment()).setCAC();
                            }
                            else if (SecurityPolicy.getInstance(context).getCACPolicy()) {
                                EmailLogger.debug(" [ENGINE]", "chooseCertDialog: CAC policy enabled");
                                ((SMIMESettingsFragment) getTargetFragment()).setNone();
                            }
                            else {
                                EmailLogger.debug(" [ENGINE]", "chooseCertDialog: CAC policy disabled");
                                ((SMIMESettingsFragment) getTargetFragment()).onCertificateRequested();
                            }
                        }
                    })
                    .setCancelable(true)
                    .setNegativeButton(((Activity) context).getString(R.string.cancel_action),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((SMIMESettingsFragment) getTargetFragment()).setNone();
                                    chooseCertDialog.this.dismiss();
                                }
                            })
                    .create();

            return alertDialog;
        }
    }

    /**
     * Indeterminate progress dialog shown while a certificate check runs. Its cancel button only
     * dismisses the dialog; the task keeps running.
     */
    public static class ProgressDialogFragment extends DialogFragment {

        public static ProgressDialogFragment newInstance(SMIMESettingsFragment parentFragment, int state) {
            ProgressDialogFragment f = new ProgressDialogFragment();
            // The progress state is stored as the target request code.
            f.setTargetFragment(parentFragment, state);
            return f;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final Context context = getActivity();
            final ProgressDialog dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            dialog.setMessage(getActivity().getString(R.string.motorola_retrieving_body));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, ((Activity) context).getString(R.string.cancel_action),
                    new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ProgressDialogFragment.this.dismiss();
                }
            });
            return dialog;
        }
    }

    /**
     * Shown when a full check rejects the chosen alias. The task adds it under the tag
     * "InvalidCertDialog", so at most one is shown at a time.
     */
    public static class InvalidCertDialog extends DialogFragment {

        public static InvalidCertDialog newInstance() {
            return new InvalidCertDialog();
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getActivity();

            return new AlertDialog.Builder(context)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(R.string.motorola_account_setup_smime_invalid_cert_dialog_title)
                .setMessage(R.string.motorola_account_setup_smime_invalid_cert_dialog_message)
                .setCancelable(true)
                .setPositiveButton(((Activity) context).getString(R.string.okay_action),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InvalidCertDialog.this.dismiss();
                    }
                })
                .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            dismiss();
        }
    }

    /**
     * Clears the certificate and refreshes the screen, which also disables both algorithm
     * categories through setCertificate.
     */
    protected void setNone() {
        mSaveOnExit = true;
        mAccount.mCertAlias = "";
        mAccount.mCACUsage = false;
        loadSettings();
    }

    /**
     * Stores the CAC option string as the alias; setCertificate recognises that string when
     * loadSettings runs and keeps the CAC flag set.
     */
    private void setCAC() {
        mSaveOnExit = true;
        mAccount.mCertAlias = getString(R.string.accountsettings_smime_cac_option);
        mAccount.mCACUsage = true;
        loadSettings();
    }

    /**
     * Checks one alias in the background. Fast mode asks KeyChain for the chain; full mode asks
     * Controller. Progress values 1 and 2 drive the dialog, and onPostExecute applies the result
     * on the main thread.
     */
    private class CheckCertificateTask extends AsyncTask<String, Integer, Boolean> {
        private final boolean mFastMode;
        private String mCertAlias;

        public CheckCertificateTask(final boolean fastMode) {
            mFastMode = fastMode;
        }

        @Override
        protected Boolean doInBackground(final String ... certAlias) {
            // 1: running, shows the progress dialog
            publishProgress(1);
            // Kept so onPostExecute can store the alias that was checked.
            mCertAlias = certAlias[0];
            if (Email.DEBUG) {
                Log.d("Email", "Checking certificate: " + mCertAlias);
            }
            Boolean res = Boolean.valueOf(false);
            if (mFastMode) {
                res = checkCertificateFast();
            }
            else {
                res = checkCertificateRentebex();
            }
            // 2: finished, dismisses the progress dialog
            publishProgress(2);
            return res;
        }

        private boolean checkCertificateRentebex() {
            // The full check passes the account id along with the alias to Controller.
            return Controller.getInstance(getActivity()).verifyInstalledCertificate(mAccountId, mCertAlias);
        }

        /**
         * KeyChain.getCertificateChain blocks, so this runs only inside doInBackground. A null
         * chain or a KeyChainException gives false.
         */
        private boolean checkCertificateFast() {
            boolean res = true;
            try {
                if (KeyChain.getCertificateChain(getActivity(), mCertAlias) == null) {
                    res = false;
                }
            } catch (KeyChainException e) {
                e.printStackTrace();
                res = false;
            } catch (InterruptedException e) {
                // An interrupted lookup leaves res at its starting value, true.
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            if (Email.DEBUG) {
                Log.d("Email", "Certificate checking result = " + result);
            }
            // In fast mode, a failed check clears the stored alias and marks it for saving.
            // loadSettings runs either way, since onCreate held it back for this result.
            if (mFastMode) {
                if (!result.booleanValue()) {
                    mAccount.mCertAlias = "";
                    mSaveOnExit = true;
                }
                loadSettings();
            }
            else {
                // In full mode, a pass adopts the alias as a non-CAC certificate. A failure leaves
                // the account as it was and shows the invalid-certificate dialog once.
                if (result.booleanValue()) {
                    mSaveOnExit = true;
                    mAccount.mCertAlias = mCertAlias;
                    mAccount.mCACUsage = false;
                    loadSettings();
                }
                else {
                    final FragmentManager fm = getFragmentManager();
                    // fm can be null once the fragment has left its activity, so the dialog is
                    // skipped then.
                    if (fm != null && fm.findFragmentByTag("InvalidCertDialog") == null) {
                        final InvalidCertDialog invalidCert = InvalidCertDialog.newInstance();
                        fm.beginTransaction().add(invalidCert, "InvalidCertDialog").commit();
                    }
                }
            }

        }

        @Override
        protected void onProgressUpdate(Integer ... values) {
            // A cancelled task's late updates are dropped, so they cannot reopen the dialog;
            // AsyncTask also skips onPostExecute after a cancel.
            if (!isCancelled()) {
                reportProgress(values[0]);
            }
        }
    }
}
