/*
 * Edits one account's notification settings: notify on or off, ringtone, and when to vibrate. The
 * account id comes from fragment arguments or, failing that, the activity intent. Settings are
 * loaded from Account flag bits (1 notify, 2 vibrate always, 0x40 vibrate when silent) and from
 * the account ringtone. Any change sets mSaveOnExit, and onPause then writes the flags and
 * ringtone back through content values. The ringtone passes through the preference manager's
 * SharedPreferences under "account_ringtone". onAttach sets mContext, which onCreate and later
 * methods depend on.
 */
package com.motorola.email.activity.setup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.Log;

import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.emailcommon.Logging;
import com.motorola.email.utils.EmailVibrationPatternManager;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.utility.Utility;
import com.motorola.motoemail.Email;
import com.motorola.motoemail.R;

public class NotificationSettingsFragment extends PreferenceFragment {
    private Account mAccount;
    private Context mContext;
    private CheckBoxPreference mAccountNotify;
    private RingtonePreference mAccountRingtone;
    private ListPreference mAccountVibrateWhen;
    private boolean mSaveOnExit;

    /**
     * The "ACCOUNT_ID" key here must match the one onCreate reads.
     */
    public static Bundle buildArguments(long accountId) {
        Bundle b = new Bundle();
        b.putLong("ACCOUNT_ID", accountId);
        return b;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Logging.DEBUG_LIFECYCLE && Email.DEBUG) {
            Log.d("Email", "NotificationSettingsFragment onCreate");
        }

        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        long accountId = -1;
        // Arguments win over the intent extra; -1 means no id, and then no account is restored.
        if (arguments != null) {
            accountId = arguments.getLong("ACCOUNT_ID", -1);
        } else {
            accountId = getActivity().getIntent().getLongExtra("ACCOUNT_ID", -1);
        }
        if (accountId != -1) {
            mAccount = Account.restoreAccountWithId(getActivity(), accountId);
        }
        // With no account, no preferences are loaded and mSaveOnExit stays false, so onPause never
        // calls saveSettings with a null account.
        if (mAccount == null) {
            Log.w("Email", "NotificationSettingsFragment account is null");
            Utility.showToast(mContext, R.string.email_database_closed);
            getActivity().finish();
        } else {
            addPreferencesFromResource(R.xml.motorola_notifications_settings_preference);
            loadSettings();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final Account account = mAccount;
        if (account != null) {
            getActivity().getActionBar().setTitle(account.getEmailAddress());
        }
    }

    @SuppressWarnings("deprecation")
    private void loadSettings() {
        // General
        mAccountNotify = (CheckBoxPreference) findPreference("account_notify");
        // Bit 1 is the notify flag.
        mAccountNotify.setChecked((mAccount.getFlags() & 1) != 0);
        mAccountNotify.setOnPreferenceChangeListener(mPreferenceChangeListener);

        mAccountRingtone = (RingtonePreference) findPreference("account_ringtone");
        mAccountRingtone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setRingtoneSummary((String) newValue);
                onPreferenceChanged();
                return true; // Let the system modify the Preference object
                             // according to the change.
            }
        });
        SharedPreferences prefs = mAccountRingtone.getPreferenceManager().getSharedPreferences();
        // Seeds the shared preference with the account's ringtone, so the picker shows the current
        // choice and saveSettings reads it back.
        prefs.edit().putString("account_ringtone", mAccount.getRingtone()).apply();
        setRingtoneSummary(mAccount.getRingtone());

        mAccountVibrateWhen = (ListPreference) findPreference("account_settings_vibrate_when");
        final Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Only devices with a vibrator get the vibration pattern preference and the vibrate-when
        // list; otherwise the list is removed from the screen.
        if (vibrator.hasVibrator()) {
            final PreferenceScreen screen = getPreferenceScreen();

            if (screen != null) {
                final Preference vibePreference = EmailVibrationPatternManager
                        .getVibrationPatternPreference(getActivity());

                if (vibePreference != null) {
                    screen.addPreference(vibePreference);
                    vibePreference.setDependency("account_notify");
                }
            }

            // "always" wins when both bits are set; for example, flags 0x43 give "always", and
            // 0x41 gives "silent".
            boolean vibrateAlways = (mAccount.getFlags() & 2) != 0;
            boolean vibrateWhenSilent = (mAccount.getFlags() & 0x40) != 0;

            String value = "never";
            if (vibrateAlways) {
                value = "always";
            } else if (vibrateWhenSilent) {
                value = "silent";
            }

            mAccountVibrateWhen.setValue(value);
            final int index = mAccountVibrateWhen.findIndexOfValue(value);
            // Each of "never", "always" and "silent" must be among the list's entry values, or
            // index is -1 and the lookup throws.
            mAccountVibrateWhen.setSummary(mAccountVibrateWhen.getEntries()[index]);

            mAccountVibrateWhen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String value = newValue.toString();
                    final int index = mAccountVibrateWhen.findIndexOfValue(value);
                    mAccountVibrateWhen.setSummary(mAccountVibrateWhen.getEntries()[index]);
                    mAccountVibrateWhen.setValue(value);
                    onPreferenceChanged();
                    // The value was already applied above, so returning false stops the framework
                    // from applying it a second time.
                    return false;
                }
            });
        } else {
            PreferenceScreen screen = (PreferenceScreen) findPreference(
                    "motorola_notification_preference_screen");

            // The screen may be absent, in which case the list stays in place.
            if (screen != null) {
                // remove vibrate preference if device doesn't support it.
                screen.removePreference(mAccountVibrateWhen);
            }
        }
    }

    private final Preference.OnPreferenceChangeListener mPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            onPreferenceChanged();
            return true;
            // Let the system modify the Preference object
            // according to the change.
        }
    };

    /**
     * Only marks a change; the write to the account waits until onPause.
     */
    private void onPreferenceChanged() {
        mSaveOnExit = true;
    }

    @Override
    public void onPause() {
        if (Logging.DEBUG_LIFECYCLE && Email.DEBUG) {
            Log.d("Email", "NotificationSettingsFragment onPause - mSaveOnExit=" + mSaveOnExit);
        }

        super.onPause();
        // Nothing is written unless some listener marked a change.
        if (mSaveOnExit)
            saveSettings();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    private void setRingtoneSummary(String ringtone) {
        // A null or empty ringtone shows the silent label. An unresolvable URI leaves the previous
        // summary in place.
        if (TextUtils.isEmpty(ringtone)) {
            mAccountRingtone.setSummary(R.string.silent_ringtone);
        } else {
            Ringtone r = RingtoneManager.getRingtone(mContext, Uri.parse(ringtone));
            if (r != null) {
                mAccountRingtone.setSummary(r.getTitle(mContext));
            }
        }
    }

    private void saveSettings() {
        int newFlags;
        // Begin with all old flags and clear the ones that we will update
        newFlags = mAccount.getFlags() & ~(1 | 2 | 0x40);
        // Or in each bit based on current preference setting
        newFlags |= (mAccountNotify.isChecked() ? 1 : 0);
        if (mAccountVibrateWhen.getValue().equals("always")) {
            newFlags |= 2;
        } else if (mAccountVibrateWhen.getValue().equals("silent")) {
            newFlags |= 0x40;
        }

        // Update the account
        SharedPreferences prefs = mAccountRingtone.getPreferenceManager().getSharedPreferences();
        // Reads the value the ringtone picker stored in shared preferences, or null when the key
        // is absent.
        mAccount.setRingtone(prefs.getString("account_ringtone", null));
        mAccount.setFlags(newFlags);

        // Builds content values from the updated account and writes them through the account's
        // update.
        ContentValues cv = AccountSettingsUtils.getAccountContentValues(mAccount);
        mAccount.update(mContext, cv);
    }
}
