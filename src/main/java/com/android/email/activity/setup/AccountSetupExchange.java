/*
 * Edits the Exchange server, user name, password and SSL setting of the account in SetupData, then
 * hands the account to AccountSetupBasics.checkAndCommit for validation and saving. onCreate fills
 * the fields from the account's receiving host auth. On a first start with no server, where
 * autodiscover is both allowed and selected, it asks Store.autoDiscover for the server in the
 * background. onClick writes the same connection into both host auths before the check.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.common.R;
import com.android.email.mail.Store;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.motorola.email.activity.setup.MotorolaAccountSetupActivity;
import com.motorola.emailcommon.provider.Account;

/**
 * The Exchange server settings of the account being set up: server, user name, password, SSL.
 * They are checked with the server (through the engine) before the account is stored.
 */
public class AccountSetupExchange extends MotorolaAccountSetupActivity
        implements View.OnClickListener {
    private EditText mServerView;
    private EditText mUsernameView;
    private EditText mPasswordView;
    private CheckBox mSslView;

    /** Opens the incoming server settings of an account in the given setup flow mode. */
    public static void actionIncomingSettings(Activity fromActivity, int mode, Account account) {
        // The accounts are compared by reference. Only a different account object restarts
        // SetupData in the given mode, so reopening the screen for the account already in the flow
        // keeps its state.
        if (account != SetupData.getAccount()) {
            SetupData.init(mode, account);
        }
        fromActivity.startActivity(new Intent(fromActivity, AccountSetupExchange.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_exchange);
        mServerView = (EditText) findViewById(R.id.account_server);
        mUsernameView = (EditText) findViewById(R.id.account_username);
        mPasswordView = (EditText) findViewById(R.id.account_password);
        mSslView = (CheckBox) findViewById(R.id.account_ssl);
        findViewById(R.id.next).setOnClickListener(this);
        HostAuth recv = SetupData.getAccount().getOrCreateHostAuthRecv(this);
        // After recreation the fields keep what the user typed, so they are filled from the
        // account only on a first start.
        if (savedInstanceState == null && recv != null) {
            mServerView.setText(recv.mAddress);
            mUsernameView.setText(recv.mLogin);
            mPasswordView.setText(recv.mPassword);
            mSslView.setChecked((recv.mFlags & HostAuth.FLAG_SSL) != 0);
            if (SetupData.isAllowAutodiscover() && TextUtils.isEmpty(recv.mAddress)
                    && SetupData.getCheckSettingsMode() == SetupData.CHECK_AUTODISCOVER) {
                autoDiscover(SetupData.getAccount(), recv.mPassword);
            }
        }
    }

    /** Asks the engine for the server of the account's address and fills it in. */
    private void autoDiscover(final Account account, final String password) {
        final Context context = getApplicationContext();
        new EmailAsyncTask<Void, Void, Bundle>(null) {
            @Override
            protected Bundle doInBackground(Void... params) {
                try {
                    return Store.getInstance(account, context).autoDiscover(context,
                            account.mEmailAddress, password);
                } catch (MessagingException e) {
                    // A failure becomes a null result, which onSuccess treats as code 0.
                    return null;
                }
            }

            @Override
            protected void onSuccess(Bundle result) {
                int code = result == null ? 0 : result.getInt("autodiscover_error_code");
                // Only code -1 carries a host auth; any other code, or a missing host auth, leads
                // to the error branch.
                HostAuth found = code == -1 ? result.getParcelable("autodiscover_host_auth") : null;
                if (found != null) {
                    mServerView.setText(found.mAddress);
                    mSslView.setChecked((found.mFlags & HostAuth.FLAG_SSL) != 0);
                    // Records for the flow that the server came from discovery.
                    SetupData.setProvidersOrAutoDiscoveryUsed(true);
                } else {
                    // Code 11 shows the authentication message; every other failure shows the
                    // server message.
                    mServerView.setError(getString(code == 11
                            ? R.string.account_setup_failed_dlg_auth_message
                            : R.string.account_setup_failed_dlg_server_message));
                }
            }
        }.executeParallel();
    }

    @Override
    public void onClick(View v) {
        String server = mServerView.getText().toString().trim();
        String username = mUsernameView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        if (TextUtils.isEmpty(server)) {
            mServerView.setError(getString(R.string.account_setup_failed_dlg_server_message));
            return;
        }
        // Both user name and password must be present; the error appears on the password field
        // when either is missing.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.password_empty_error));
            return;
        }
        Account account = SetupData.getAccount();
        int flags = mSslView.isChecked() ? HostAuth.FLAG_SSL : HostAuth.FLAG_NONE;
        HostAuth recv = account.getOrCreateHostAuthRecv(this);
        // A stored port is kept unless it is the plain default of the other SSL choice. With SSL
        // on, a stored 80 becomes 443; with SSL off, 443 becomes 80. A port of 0 gets the default,
        // and a custom port such as 8443 stays.
        int port = recv.mPort > 0 && recv.mPort != (mSslView.isChecked() ? 80 : 443)
                ? recv.mPort : (mSslView.isChecked() ? 443 : 80);
        // Exchange sends and receives through one server, so both host auths get the same values.
        for (HostAuth auth : new HostAuth[] {recv, account.getOrCreateHostAuthSend(this)}) {
            auth.setConnection(HostAuth.SCHEME_EAS, server, port, flags);
            auth.setLogin(username, password);
        }
        // checkAndCommit enables the button again on failure; on success the activity closes.
        v.setEnabled(false);
        AccountSetupBasics.checkAndCommit(this, account, mServerView);
    }
}
