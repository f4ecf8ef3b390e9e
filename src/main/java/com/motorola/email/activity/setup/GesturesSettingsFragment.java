/*
 * Binds three preference widgets to MotorolaPreferences: a checkbox for whether list gestures are
 * available, and two lists for the right-to-left and left-to-right swipe actions. Each init method
 * loads the stored value into its widget and then installs a listener. The listener passes the new
 * value to an update method, which writes it back to MotorolaPreferences and refreshes the widget.
 * The preference key alone decides which stored setting a list reads and writes.
 */
package com.motorola.email.activity.setup;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.motorola.email.MotorolaPreferences;
import com.motorola.motoemail.R;

public class GesturesSettingsFragment extends PreferenceFragment {

    private MotorolaPreferences mMotorolaPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.motorola_gestures_settings_preference);

        // Must be set before the init calls below, which read and write through it.
        mMotorolaPreferences = MotorolaPreferences.getPreferences(getActivity());

        initEmailListGesturesAvailability((CheckBoxPreference) findPreference(
                "motorola_email_list_gestures_settings_availability"));

        initEmailListGestures((ListPreference) findPreference(
                "motorola_email_list_gestures_settings_right_to_left"));

        initEmailListGestures((ListPreference) findPreference(
                "motorola_email_list_gestures_settings_left_to_right"));
    }

    private void initEmailListGesturesAvailability(CheckBoxPreference cp) {
        // The initial sync also writes the stored value back unchanged.
        updateEmailListGesturesAvailability(cp, mMotorolaPreferences.isGesturesAvailable());

        cp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object val) {
                // Parses the string form of the checkbox value, so "true" gives true and anything
                // else gives false.
                boolean isGesturesActivated = Boolean.parseBoolean(val.toString());
                updateEmailListGesturesAvailability((CheckBoxPreference) pref, isGesturesActivated);
                return true;
            }
        });
    }

    private void updateEmailListGesturesAvailability(CheckBoxPreference cp, boolean isGesturesActivated) {
        mMotorolaPreferences.setGesturesAvailability(isGesturesActivated);
        cp.setChecked(isGesturesActivated);
    }

    private void initEmailListGestures(ListPreference lp) {
        // A list with neither key gets no initial value here but still receives the listener.
        if (lp.getKey().equals("motorola_email_list_gestures_settings_right_to_left")) {
            updateEmailListGestures(lp, mMotorolaPreferences.getGesturesRightToLeft().getStringValue());
        } else if (lp.getKey().equals("motorola_email_list_gestures_settings_left_to_right")) {
            updateEmailListGestures(lp, mMotorolaPreferences.getGesturesLeftToRight().getStringValue());
        }

        lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the framework also store the value; update has already set
                // the same value.
                if (preference instanceof ListPreference) {
                    updateEmailListGestures((ListPreference) preference, newValue.toString());
                }

                return true;
            }
        });
    }

    /**
     * Persists by key and then shows the chosen entry's label as the summary.
     */
    private void updateEmailListGestures(ListPreference lp, String value) {
        if (lp.getKey().equals("motorola_email_list_gestures_settings_right_to_left")) {
            mMotorolaPreferences.setGesturesRightToLeft(value);
        } else if (lp.getKey().equals("motorola_email_list_gestures_settings_left_to_right")) {
            mMotorolaPreferences.setGesturesLeftToRight(value);
        }

        // Requires value to be one of the list's entry values; findIndexOfValue returns -1
        // otherwise and the array lookup would throw.
        lp.setSummary(lp.getEntries()[lp.findIndexOfValue(value)]);
        lp.setValue(value);
    }
}
