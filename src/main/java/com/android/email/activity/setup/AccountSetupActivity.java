/*
 * Common base for the setup screens: it keeps the shared SetupData state across recreation by
 * restoring it in onCreate and saving it in onSaveInstanceState, applies the app theme, and makes
 * the action-bar home button act as back.
 */
package com.android.email.activity.setup;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.motorola.email.utils.ThemeUtils;

/**
 * Base activity for the account setup screens; saves and restores SetupData.
 */
public class AccountSetupActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // SetupData is restored before super.onCreate, so it is in place before the framework
        // recreates any saved fragments.
        SetupData.restore(savedInstanceState);

        ThemeUtils.enableCurrentAppTheme(this);
        super.onCreate(savedInstanceState);

        ActionBar actionbar = getActionBar();
        // Shows home-as-up plus the home and custom views; the up arrow is handled in
        // onOptionsItemSelected.
        actionbar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SetupData.save(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
