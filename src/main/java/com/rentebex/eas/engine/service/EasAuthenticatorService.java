/*
 * Lets the system account manager add accounts of this type. onBind hands out the binder of a
 * single Authenticator, created on the first bind, and only for the authenticator action.
 * addAccount creates the account from a user name and password passed in the options and sets, for
 * each data provider, whether the account syncs and syncs automatically. Without those credentials
 * it returns an intent that opens the app. The remaining authenticator calls return null, and
 * hasFeatures reports no features.
 */
package com.rentebex.eas.engine.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

/**
 * Account authenticator of the Exchange account type. The app's account setup adds an account
 * with its user name and password in the options, and which data the account syncs.
 */
public class EasAuthenticatorService extends Service {
    public static final String ACCOUNT_TYPE = "com.android.exchange";
    /**
     * Keys of the addAccount options bundle; the sync keys hold booleans.
     */
    public static final String OPTIONS_USERNAME = "username";
    public static final String OPTIONS_PASSWORD = "password";
    public static final String OPTIONS_CONTACTS_SYNC_ENABLED = "contacts";
    public static final String OPTIONS_CALENDAR_SYNC_ENABLED = "calendar";
    public static final String OPTIONS_EMAIL_SYNC_ENABLED = "email";
    public static final String OPTIONS_TASKS_SYNC_ENABLED = "tasks";

    /**
     * Created lazily in onBind and reused by later binds.
     */
    private Authenticator mAuthenticator;

    class Authenticator extends AbstractAccountAuthenticator {
        Authenticator(Context context) {
            super(context);
        }

        private void syncable(Account account, String authority, Bundle options, String key) {
            // A missing key counts as false: the account is then marked not syncable for that
            // authority and automatic sync is off.
            boolean on = options.getBoolean(key, false);
            ContentResolver.setIsSyncable(account, authority, on ? 1 : 0);
            ContentResolver.setSyncAutomatically(account, authority, on);
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            Bundle b = new Bundle();
            // Both keys must be present; with either one missing, the app's launch intent is
            // returned instead.
            if (options != null && options.containsKey(OPTIONS_USERNAME)
                    && options.containsKey(OPTIONS_PASSWORD)) {
                // The user name becomes the account name.
                Account account = new Account(options.getString(OPTIONS_USERNAME), ACCOUNT_TYPE);
                // The password is stored with the account, with no user data bundle.
                AccountManager.get(EasAuthenticatorService.this).addAccountExplicitly(account,
                        options.getString(OPTIONS_PASSWORD), null);
                // Each authority is switched by the option named beside it.
                syncable(account, ContactsContract.AUTHORITY, options, OPTIONS_CONTACTS_SYNC_ENABLED);
                syncable(account, CalendarContract.AUTHORITY, options, OPTIONS_CALENDAR_SYNC_ENABLED);
                syncable(account, "com.android.email.provider", options, OPTIONS_EMAIL_SYNC_ENABLED);
                syncable(account, "com.motorola.blur.tasks.provider", options,
                        OPTIONS_TASKS_SYNC_ENABLED);
                syncable(account, "com.rentebex.eas.providers.notes", options,
                        OPTIONS_EMAIL_SYNC_ENABLED);
                // An account name and type in the result tell the caller the account was added
                // without further UI.
                b.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                b.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
            } else {
                // No account data: Exchange accounts are set up in the app
                b.putParcelable(AccountManager.KEY_INTENT,
                        getPackageManager().getLaunchIntentForPackage(getPackageName()));
            }
            return b;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle loginOptions) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features) {
            Bundle b = new Bundle();
            // Always false, so a caller that requires any feature sees this account type as
            // lacking it.
            b.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return b;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle loginOptions) {
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Other actions get no binder.
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            if (mAuthenticator == null) mAuthenticator = new Authenticator(this);
            return mAuthenticator.getIBinder();
        }
        return null;
    }
}
