/*
 * Connects the account manager to an authenticator for the cloud account type. onBind hands out
 * the authenticator's binder only for the authenticator action, creating the authenticator on the
 * first such bind and reusing it afterwards. Of the authenticator's calls, only addAccount does
 * real work: it returns an intent for the client's authenticator screen instead of creating an
 * account, along with a flag that says whether to show the inbox. Feature checks answer false,
 * property editing throws, and the remaining token and credential calls return null.
 */
package com.motorola.hux.sncclient.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.motorola.hux.sncclient.utils.SncUtils;

/**
 * Account authenticator of the cloud account type. Adding an account opens the client's
 * authenticator screen; the account itself is created when the gateway has set it up.
 */
public class SncAuthenticatorService extends Service {

    /**
     * Created lazily in onBind and kept for the life of the service, so every bind gets the same
     * binder.
     */
    private Authenticator mAuthenticator;

    static class Authenticator extends AbstractAccountAuthenticator {
        /**
         * Used only to build the screen intent in addAccount.
         */
        private final Context mContext;

        Authenticator(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            // Started from the device setup wizard the flow stays in setup and opens no inbox.
            boolean showInbox = options == null
                    || !"setup".equals(options.getString("launch_point"));
            // Example: null options give showInbox true, a launch_point of setup gives false, and
            // any other launch_point gives true.
            Bundle b = new Bundle();
            // A KEY_INTENT result makes the account manager start that screen; the response object
            // is handed to the intent builder with it.
            b.putParcelable(AccountManager.KEY_INTENT,
                    SncUtils.getAuthenticatorIntent(mContext, showInbox, response));
            return b;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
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
            // Reports that no feature is supported, whatever account or features are asked about.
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
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            if (mAuthenticator == null) {
                mAuthenticator = new Authenticator(this);
            }
            return mAuthenticator.getIBinder();
        }
        // Any other action gets no binder.
        return null;
    }
}
