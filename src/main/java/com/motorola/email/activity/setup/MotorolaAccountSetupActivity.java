/*
 * Finishes account setup on resume when SetupData holds no account or the account's email address
 * is empty, logging an error first.
 */
package com.motorola.email.activity.setup;

import android.text.TextUtils;
import android.util.Log;

import com.android.email.activity.setup.AccountSetupActivity;
import com.android.email.activity.setup.SetupData;
import com.motorola.emailcommon.provider.Account;

public class MotorolaAccountSetupActivity extends AccountSetupActivity {

    @Override
    protected void onResume() {
        super.onResume();

        // Exit when the setup data has no account or no email address.
        Account account = SetupData.getAccount();
        if (account == null || TextUtils.isEmpty(account.mEmailAddress)) {
            Log.e("Email", "MotorolaAccountSetupActivity error: invalid setup data, exiting.");
            // Runs after super.onResume, so the base class resume work has already happened before
            // the activity closes.
            finish();
        }
    }
}
