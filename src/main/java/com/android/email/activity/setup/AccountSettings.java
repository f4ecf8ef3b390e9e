/*
 * Hosts the settings screens in one activity. onCreate chooses the first fragment from the intent
 * extras: the gesture screen, the general preferences when no account id is given, or
 * AccountPreferences for one account. Later screens are pushed with show, so Back returns to the
 * previous one. AccountPreferences loads the account once and writes every edit straight back
 * through AccountSettingsUtils.commitSettings. It also opens the notification, out-of-office,
 * S/MIME and password screens, and deletes the account either directly or through an activity that
 * reports the ids it removed.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.android.common.R;
import com.android.email.Controller;
import com.motorola.email.activity.setup.GesturesSettingsFragment;
import com.motorola.email.activity.setup.NotificationSettingsFragment;
import com.motorola.email.activity.setup.OutOfOfficeSettingsFragment;
import com.motorola.email.activity.setup.PasswordChangeDialogFragment;
import com.motorola.email.activity.setup.RichTextPreference;
import com.motorola.email.activity.setup.SMIMESettingsFragment;
import com.motorola.email.utils.HuxUtils;
import com.motorola.emailcommon.provider.Account;

/**
 * The settings screen: the general preferences, or the settings of one account, from which the
 * notification, out-of-office, S/MIME and password screens open and the account is removed.
 */
public class AccountSettings extends Activity implements GeneralPreferences.Callback {
    private static final String EXTRA_ACCOUNT_ID = "ACCOUNT_ID";
    private static final String EXTRA_GESTURES = "GESTURES";

    /** Opens the settings of an account, or the general ones for accountId -1. */
    public static void actionSettings(Activity fromActivity, long accountId) {
        fromActivity.startActivity(createAccountSettingsIntent(fromActivity, accountId));
    }

    public static Intent createAccountSettingsIntent(Context context, long accountId) {
        return new Intent(context, AccountSettings.class).putExtra(EXTRA_ACCOUNT_ID, accountId);
    }

    /** Opens the message-list gesture settings. */
    public static void actionEmailListGestureSettings(Activity fromActivity) {
        fromActivity.startActivity(new Intent(fromActivity, AccountSettings.class)
                .putExtra(EXTRA_GESTURES, true));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment already in place; adding
        // another here would stack a second copy.
        if (savedInstanceState != null) return;
        // -1 is the value when no account id is passed, and it selects the general preferences.
        long accountId = getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1);
        Fragment f;
        // The gesture flag takes precedence over any account id.
        if (getIntent().getBooleanExtra(EXTRA_GESTURES, false)) {
            f = new GesturesSettingsFragment();
        } else if (accountId == -1) {
            f = new GeneralPreferences();
        } else {
            f = new AccountPreferences();
            Bundle args = new Bundle();
            args.putLong(EXTRA_ACCOUNT_ID, accountId);
            f.setArguments(args);
        }
        getFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // This also runs for a restored fragment, so the callback is set again after recreation
        // even though onCreate skipped building the fragment.
        if (fragment instanceof GeneralPreferences) {
            ((GeneralPreferences) fragment).setCallback(this);
        }
    }

    @Override
    public void onGestureSettingsClicked() {
        show(new GesturesSettingsFragment());
    }

    /**
     * The transaction goes on the back stack so that Back leaves the sub-screen rather than the
     * whole activity.
     */
    void show(Fragment f) {
        getFragmentManager().beginTransaction().replace(android.R.id.content, f)
                .addToBackStack(null).commit();
    }

    /** The settings of one account; each change is stored at once. */
    public static class AccountPreferences extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {
        private static final int REQUEST_DELETE = 1;
        private Account mAccount;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The id comes from the arguments set in the activity's onCreate; a deleted or unknown
            // account yields null.
            mAccount = Account.restoreAccountWithId(getActivity(),
                    getArguments().getLong(EXTRA_ACCOUNT_ID));
            if (mAccount == null) {
                // Nothing can be shown without an account, so the whole activity closes rather
                // than just the fragment.
                getActivity().finish();
                return;
            }
            addPreferencesFromResource(R.xml.account_settings_preferences);
            ((EditTextPreference) findPreference("account_description"))
                    .setText(mAccount.getDisplayName());
            ((EditTextPreference) findPreference("account_name")).setText(mAccount.mSenderName);
            ((RichTextPreference) findPreference("account_signature"))
                    .setText(mAccount.mSignature);
            ((ListPreference) findPreference("account_check_frequency"))
                    .setValue(Integer.toString(mAccount.mSyncInterval));
            // One listener handles all four keys; a key added to the preference XML needs an entry
            // here and a matching branch in onPreferenceChange.
            for (String key : new String[] {"account_description", "account_name",
                    "account_signature", "account_check_frequency"}) {
                findPreference(key).setOnPreferenceChangeListener(this);
            }
            // Out-of-office and S/MIME entries stay on the screen only for Exchange accounts.
            if (!mAccount.isEasAccount(getActivity())) {
                getPreferenceScreen().removePreference(findPreference("account_out_of_office"));
                getPreferenceScreen().removePreference(findPreference("account_smime"));
            }
            // A cloud account's servers are edited in the cloud client
            if (!HuxUtils.isHuxAccount(getActivity(), mAccount.mId)) {
                getPreferenceScreen().removePreference(findPreference("account_incoming"));
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            // All four preferences hand over their values as strings, including the list
            // preference.
            String value = (String) newValue;
            if ("account_description".equals(key)) {
                mAccount.setDisplayName(value);
            } else if ("account_name".equals(key)) {
                mAccount.setSenderName(value);
            } else if ("account_signature".equals(key)) {
                mAccount.setSignature(value);
            } else if ("account_check_frequency".equals(key)) {
                // The list value is parsed as an integer, so a value such as "15" sets an interval
                // of 15.
                mAccount.setSyncInterval(Integer.parseInt(value));
            }
            // Every single edit stores the account's columns and host auths and runs the backup.
            // Returning true lets the preference keep and show the new value.
            AccountSettingsUtils.commitSettings(getActivity(), mAccount);
            return true;
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
            String key = preference.getKey();
            Bundle args = new Bundle();
            Fragment f;
            // Sub-screen branches build f and fall through to show; entries that act at once
            // return early.
            if ("account_notifications".equals(key)) {
                f = new NotificationSettingsFragment();
                f.setArguments(NotificationSettingsFragment.buildArguments(mAccount.mId));
            } else if ("account_out_of_office".equals(key)) {
                f = new OutOfOfficeSettingsFragment();
                args.putLong("OutOfOfficeSettingsFragment.account_id", mAccount.mId);
                args.putString("OutOfOfficeSettingsFragment.account_name",
                        mAccount.getDisplayName());
                f.setArguments(args);
            } else if ("account_smime".equals(key)) {
                f = new SMIMESettingsFragment();
                args.putLong("SMIMESettingsFragment.account_id", mAccount.mId);
                f.setArguments(args);
            } else if ("account_password".equals(key)) {
                // The password change is a dialog rather than a pushed screen, so this branch
                // returns without calling show.
                PasswordChangeDialogFragment.newInstance(mAccount.getDisplayName(), mAccount.mId)
                        .show(getFragmentManager(), "password");
                return true;
            } else if ("account_incoming".equals(key)) {
                HuxUtils.onIncomingSettings(getActivity(), mAccount);
                return true;
            } else if ("account_delete".equals(key)) {
                // Deletion waits for confirmation; Cancel leaves everything as it is.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.account_delete_dlg_title)
                        .setMessage(getString(R.string.account_delete_dlg_instructions_fmt,
                                mAccount.getDisplayName()))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteAccount();
                                    }
                                }).show();
                return true;
            } else {
                // Any other key keeps the framework's default click handling.
                return super.onPreferenceTreeClick(screen, preference);
            }
            ((AccountSettings) getActivity()).show(f);
            return true;
        }

        /**
         * A cloud account is deleted at the gateway by the cloud client, which returns the ids of
         * the accounts it removed; any other account is deleted here.
         */
        private void deleteAccount() {
            if (HuxUtils.isHuxAccount(getActivity(), mAccount.mId)) {
                // The outcome comes back to onActivityResult under REQUEST_DELETE.
                startActivityForResult(HuxUtils.getDeleteIntent(mAccount.mId), REQUEST_DELETE);
            } else {
                Controller.getInstance(getActivity()).deleteAccount(mAccount.mId);
                // The account is gone and its settings have nothing left to show, so the activity
                // closes.
                getActivity().finish();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Other request codes, and a cancelled or failed delete, leave the screen open.
            if (requestCode != REQUEST_DELETE || resultCode != Activity.RESULT_OK) return;
            // Several accounts may come back; each one is deleted locally. With no array, nothing
            // is deleted but the screen still closes.
            long[] ids = data.getLongArrayExtra("accountIds");
            if (ids != null) {
                for (long id : ids) {
                    Controller.getInstance(getActivity()).deleteAccount(id);
                }
            }
            getActivity().finish();
        }
    }
}
