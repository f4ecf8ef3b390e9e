/*
 * Serves the account authenticator for the POP3/IMAP system account type. onBind hands out the
 * authenticator's binder only for the account manager's authenticator action, and creates the
 * authenticator on the first such bind. addAccount creates the account directly from a username
 * and password in the options and sets whether the email provider's authority syncs for it.
 * Without those options it returns the app's launch intent, so setup happens in the app instead.
 * Credential, token and property requests return null, and feature checks always answer false.
 */
package com.android.email.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.emailcommon.provider.EmailContent;

/**
 * Account authenticator of the POP3/IMAP account type ("com.android.email"): MailService adds
 * the system account of a provider account through it, with its user name and password in the
 * options and whether its mail syncs.
 */
public class AuthenticatorService extends Service {
    /**
     * Used for every account created here and reported back in the result, whatever accountType
     * the caller passed.
     */
    public static final String ACCOUNT_TYPE = "com.android.email";

    /**
     * Created lazily in onBind and then kept, so every later bind returns the same binder.
     */
    private AbstractAccountAuthenticator mAuthenticator;

    class Authenticator extends AbstractAccountAuthenticator {
        Authenticator() {
            super(AuthenticatorService.this);
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            Bundle b = new Bundle();
            // Both keys must be present; options holding only one of them take the launch-intent
            // branch.
            if (options != null && options.containsKey("username")
                    && options.containsKey("password")) {
                Account account = new Account(options.getString("username"), ACCOUNT_TYPE);
                AccountManager.get(AuthenticatorService.this).addAccountExplicitly(account,
                        options.getString("password"), null);
                // A missing email flag defaults to false, which gives the account syncable 0 and
                // no automatic sync; true gives syncable 1 with automatic sync on.
                boolean email = options.getBoolean("email", false);
                ContentResolver.setIsSyncable(account, EmailContent.AUTHORITY, email ? 1 : 0);
                ContentResolver.setSyncAutomatically(account, EmailContent.AUTHORITY, email);
                // The name and type in the result tell the account manager which account was
                // added.
                b.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                b.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
            } else {
                // No account data: accounts are set up in the app
                b.putParcelable(AccountManager.KEY_INTENT,
                        getPackageManager().getLaunchIntentForPackage(getPackageName()));
            }
            return b;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse r, Account a, Bundle o) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse r, String accountType) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse r, Account a, String type,
                Bundle o) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        /**
         * Answers false for any feature list, including an empty one.
         */
        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse r, Account a, String[] features) {
            Bundle b = new Bundle();
            b.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return b;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse r, Account a, String type,
                Bundle o) {
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind with any other action gets null.
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            if (mAuthenticator == null) mAuthenticator = new Authenticator();
            return mAuthenticator.getIBinder();
        }
        return null;
    }
}
