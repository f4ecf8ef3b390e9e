/*
 * Shows the mail app's general settings screen, stored in the shared preferences file
 * "AndroidMail.Main", and writes the user's changes back through Preferences and
 * MotorolaPreferences. onCreate inflates the screen; each onResume runs loadSettings, which fills
 * the fields, loads stored values into the widgets and registers this fragment as their change
 * listener. onPreferenceChange and reloadDynamicSummaries use those fields, so they depend on
 * loadSettings having run first. A click on the gesture settings entry is passed to the Callback
 * set by the host.
 */
package com.android.email.activity.setup;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.android.email.Preferences;
import com.android.email.R;
import com.android.email.activity.Welcome;
import com.motorola.email.MotorolaPreferences;
import com.motorola.email.activity.setup.MessagePreviewSettings;
import com.motorola.email.activity.setup.OkCancelDialogPreference;
import com.motorola.email.utils.Utilities;

public class GeneralPreferences extends PreferenceFragment implements
    Preference.OnPreferenceChangeListener {
    /**
     * Interface to receive important events.
     */
    public interface Callback {
        public void onGestureSettingsClicked();
    }

    /** Empty implementation of {@link Callback} for the default set. */
    private static class EmptyCallback implements Callback {
        public static final Callback INSTANCE = new EmptyCallback();
        @Override
        public void onGestureSettingsClicked() {
        }
    }

    private static final String TAG = GeneralPreferences.class.getSimpleName();
    private Preferences mPreferences;
    private MotorolaPreferences mMotorolaPreferences;
    /**
     * Starts as the no-op instance, so the click handler can call it without a null check.
     */
    private Callback mCallback = EmptyCallback.INSTANCE;
    private ListPreference mAutoAdvance;
    private ListPreference mNumberOfLines;
    private CheckBoxPreference mAppTheme;
    private PreferenceScreen mVersionName;
    private OkCancelDialogPreference mClearTrustedSenders;
    private PreferenceScreen mGestureSettings;

    /** Set callback to handle preference item click. */
    public void setCallback(Callback callback) {
        // Passing null restores the no-op callback instead of storing null.
        mCallback = (callback == null) ? EmptyCallback.INSTANCE : callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource, so the inflated preferences read and write
        // this named file rather than the default one.
        getPreferenceManager().setSharedPreferencesName("AndroidMail.Main");
        addPreferencesFromResource(R.xml.motorola_general_preference);
    }

    @Override
    public void onResume() {
        // Runs on every resume, so values changed elsewhere while the screen was hidden appear
        // when it returns.
        loadSettings();
        super.onResume();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();
        // Unhandled keys set this to false, and returning false tells the framework not to store
        // the new value.
        boolean changed = true;
        if ("motorola_number_of_lines".equals(key)) {
            // The list's values are numeric strings; the chosen count is stored as an int, for
            // example "3" becomes 3.
            mMotorolaPreferences.setNumberOfLines(Integer.parseInt((String)newValue));
            // If preview length is changed then mark the message preview cache
            // is stale.
            MessagePreviewSettings.setMessagePreviewIsStale(true);
            reloadDynamicSummaries();
        } else if ("motorola_app_theme".equals(key)) {

            // The new checkbox value is ignored. The theme flips from the stored current theme,
            // and the checkbox is set to match (checked means dark). If the current theme is
            // neither value, nothing is stored, but Welcome still starts.
            switch (mMotorolaPreferences.getCurrentTheme()) {
                case DARK:
                    // switch to light theme
                    ((CheckBoxPreference)preference).setChecked(false);
                    mMotorolaPreferences.setAppTheme(MotorolaPreferences.EmailThemes.LIGHT.getStringValue());
                    break;
                case LIGHT:
                    // switch to dark theme
                    ((CheckBoxPreference)preference).setChecked(true);
                    mMotorolaPreferences.setAppTheme(MotorolaPreferences.EmailThemes.DARK.getStringValue());
                    break;
                default:
                    break;
            }
            // Restart through the Welcome activity so the new theme is applied.
            Welcome.actionStart(getActivity());
        } else if ("auto_advance".equals(key)) {
            // Stores the position of the chosen entry, not its string. loadSettings reads it back
            // with setValueIndex, so the list order must stay the same.
            mPreferences.setAutoAdvanceDirection(mAutoAdvance.findIndexOfValue((String)newValue));
        } else {
            changed = false;
        }

        return changed;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
        Preference preference) {
        boolean handled = false;
        // When the fragment is detached, no click is handled and false is returned.
        if (getActivity() != null) {
            if (preference.getKey().equals("motorola_gestures_settings")) {
                mCallback.onGestureSettingsClicked();
                // Any other key returns false, which leaves the click to the framework's default
                // handling.
                handled = true;
            }

        }
        return handled;
    }

    /**
     * Load general preferences.
     */
    private void loadSettings() {
        mPreferences = Preferences.getPreferences(getActivity());
        mMotorolaPreferences = MotorolaPreferences.getPreferences(getActivity());
        mAutoAdvance = (ListPreference)findPreference("auto_advance");
        // The stored direction is used directly as an entry index, for example 0 selects the first
        // entry.
        mAutoAdvance.setValueIndex(mPreferences.getAutoAdvanceDirection());
        mAutoAdvance.setOnPreferenceChangeListener(this);

        mNumberOfLines = (ListPreference)findPreference("motorola_number_of_lines");
        int numberOfLines = mMotorolaPreferences.getNumberOfLines();
        // Turns the stored count into its string and looks up its position, for example 5 becomes
        // "5", then the index of the entry whose value is "5".
        mNumberOfLines.setValueIndex(mNumberOfLines.
            findIndexOfValue(Integer.toString(numberOfLines)));
        mNumberOfLines.setSummary(MessagePreviewSettings.getNumberOfLinesSummary(numberOfLines));
        mNumberOfLines.setOnPreferenceChangeListener(this);

        mGestureSettings = (PreferenceScreen)findPreference("motorola_gestures_settings");
        mVersionName = (PreferenceScreen)findPreference("motorola_app_version");
        mVersionName.setSummary(Utilities.getAppVersion(getActivity()));
        mAppTheme = (CheckBoxPreference)findPreference("motorola_app_theme");

        // The summary follows the device's default theme, not the chosen one: a dark default shows
        // the light-theme text, and a light default clears it.
        switch (MotorolaPreferences.EmailThemes.parseAction(Utilities
            .getDefaultEmailTheme(getActivity()))) {
            case DARK:
                mAppTheme.setSummary(R.string.motorola_light_theme);
                break;
            case LIGHT:
                mAppTheme.setSummary("");
                break;
            default:
                break;
        }
        // The checkbox shows the stored theme, with checked meaning dark; any other value leaves
        // the checkbox unchanged.
        switch (mMotorolaPreferences.getCurrentTheme()) {
            case DARK:
                mAppTheme.setChecked(true);
                break;
            case LIGHT:
                mAppTheme.setChecked(false);
                break;
            default:
                break;
        }
        mAppTheme.setOnPreferenceChangeListener(this);

        mClearTrustedSenders = (OkCancelDialogPreference)findPreference(
            "clear_trusted_senders");

        // Stored trusted senders are cleared and the toast shown only when the dialog closes with
        // OK; Cancel changes nothing.
        mClearTrustedSenders.setListener(new OkCancelDialogPreference.Listener() {
            @Override
            public void onDialogClosed(boolean okClicked) {
                if (okClicked) {
                    mPreferences.clearTrustedSenders();
                    Toast.makeText(getActivity(), R.string.motorola_trusted_senders_removed_toast,
                        Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Also sets the gesture entry's summary, which depends on whether gestures are available.
        reloadDynamicSummaries();
    }

    /**
     * Reload the dynamic summaries.
     */
    private void reloadDynamicSummaries() {
        // Update number of lines summary
        mNumberOfLines.setSummary(MessagePreviewSettings.getNumberOfLinesSummary(
            mMotorolaPreferences.getNumberOfLines()));
        // Update gesture settings.
        mGestureSettings.setSummary(mMotorolaPreferences.isGesturesAvailable() ?
            R.string.motorola_gesture_settings_summary_enabled
            : R.string.motorola_gesture_settings_summary_disabled);
    }
}
