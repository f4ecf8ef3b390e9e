package com.android.email.activity.setup;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.motorola.emailcommon.provider.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    @Test
    public void eachChangedSettingIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.setEmailAddress("user@example.com");
        account.getOrCreateHostAuthRecv(context).setConnection("imap", "127.0.0.1", 143, 0);
        account.save(context);
        Activity a = Robolectric.buildActivity(AccountSettings.class,
                AccountSettings.createAccountSettingsIntent(context, account.mId)).setup().get();
        PreferenceFragment f =
                (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
        String[][] changes = {{"account_description", "Work"}, {"account_name", "Ann"},
                {"account_signature", "Regards"}, {"account_check_frequency", "30"}};
        for (String[] change : changes) {
            Preference p = f.findPreference(change[0]);
            p.getOnPreferenceChangeListener().onPreferenceChange(p, change[1]);
        }
        account = Account.restoreAccountWithId(context, account.mId);
        assertEquals("Work", account.getDisplayName());
        assertEquals("Ann", account.mSenderName);
        assertEquals("Regards", account.mSignature);
        assertEquals(30, account.mSyncInterval);
        // IMAP accounts have no out-of-office or S/MIME settings
        assertEquals(null, f.findPreference("account_out_of_office"));
    }
}
