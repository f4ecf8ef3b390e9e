/*
 * Opens the settings screen through an edit intent built from the "settings" activity URL, then
 * closes itself.
 */
package com.rentebex.eas.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.emailcommon.utility.IntentUtilities;

/**
 * Redirector. Starts the settings activity and finishes.
 */
public class SettingsRedirector extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getIntent();
        Intent i = new Intent(Intent.ACTION_EDIT,
        		IntentUtilities.createActivityIntentUrlBuilder("settings").build());
        // Forwarding the result lets the settings activity reply to whoever started this one,
        // since this one finishes at once.
        i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(i);
        finish();
    }
}
