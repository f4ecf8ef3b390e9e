/*
 * Collects the address, password, protocol, server, port and SSL choice for a new account and
 * fills the setup account held by SetupData with them. The settings are then validated on a
 * background task before anything is saved. onClick checks the fields and derives defaults.
 * checkAndCommit, which the Exchange screen also uses, runs Store.checkSettings; on success it
 * stores the account, registers it with the account manager and starts services. finishSetup
 * answers a waiting authenticator and opens the inbox. The Next button is disabled while a check
 * runs and enabled again on failure.
 */
package com.android.email.activity.setup;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.common.R;
import com.android.email.activity.Welcome;
import com.android.email.mail.Store;
import com.android.email.service.EmailServiceUtils;
import com.android.email.service.MailService;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Policy;
import com.motorola.emailcommon.utility.EmailStats;
import com.motorola.motoemail.Email;

/**
 * The first setup screen: address, password, the kind of account (IMAP, POP3, Exchange) and its
 * server. The server is checked with these settings before the account is stored.
 */
public class AccountSetupBasics extends AccountSetupActivity implements View.OnClickListener {
    private static final String TAG = "Email/AccountSetupBasics";
    // Results of Store.checkSettings ("validate_result_code")
    private static final int CHECK_OK = -1;
    /**
     * Apart from these two codes, any code other than CHECK_OK is treated as a server failure.
     */
    private static final int CHECK_AUTHENTICATION_FAILED = 5;
    private static final int CHECK_POLICIES_REQUIRED = 7;

    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mServerView;
    private EditText mPortView;
    private CheckBox mSslView;
    private RadioGroup mTypeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_basics);
        mEmailView = (EditText) findViewById(R.id.account_email);
        mPasswordView = (EditText) findViewById(R.id.account_password);
        mServerView = (EditText) findViewById(R.id.account_server);
        mPortView = (EditText) findViewById(R.id.account_port);
        mSslView = (CheckBox) findViewById(R.id.account_ssl);
        mTypeView = (RadioGroup) findViewById(R.id.account_security_type);
        findViewById(R.id.next).setOnClickListener(this);
        // Present when the account manager started this screen; it is answered in finishSetup.
        AccountAuthenticatorResponse response = getIntent().getParcelableExtra(
                AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (savedInstanceState == null) {
            // The account of a finished flow is not set up again
            if (SetupData.getAccount().isSaved()) SetupData.init(SetupData.FLOW_MODE_NORMAL);
            if (response != null) SetupData.setAccountAuthenticatorResponse(response);
            String domain = SetupData.getEmailAddressDomain();
            // A domain supplied to the flow is prefilled in the address field.
            if (domain != null) mEmailView.setText(domain);
        }
    }

    @Override
    public void onClick(View v) {
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        // The address and password are checked before any account field is touched, so a rejected
        // tap changes nothing.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailView.setError(getString(R.string.account_setup_basics_email_error));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.password_empty_error));
            return;
        }
        int type = mTypeView.getCheckedRadioButtonId();
        // Any selection other than the Exchange or POP buttons, including no selection, gives
        // IMAP.
        String protocol = type == R.id.exchange ? HostAuth.SCHEME_EAS
                : type == R.id.pop ? HostAuth.SCHEME_POP3 : HostAuth.SCHEME_IMAP;
        boolean ssl = mSslView.isChecked();
        String server = mServerView.getText().toString().trim();
        if (server.isEmpty()) {
            // When no server is typed, the part of the address after '@' is used.
            server = email.substring(email.indexOf('@') + 1);
        }
        // parsePort falls back to the protocol's default port when the field is not a number.
        int port = parsePort(mPortView.getText().toString(), protocol, ssl);
        int flags = ssl ? HostAuth.FLAG_SSL : HostAuth.FLAG_NONE;

        Account account = SetupData.getAccount();
        account.setEmailAddress(email);
        account.setDisplayName(email);
        account.setSenderName(email);
        account.setDefaultAccountSettings(this);
        account.mFlags |= Account.FLAGS_NOTIFY_NEW_MAIL;
        // Exchange accounts are set to push; all other kinds get an interval of 15.
        account.setSyncInterval(HostAuth.SCHEME_EAS.equals(protocol)
                ? Account.CHECK_INTERVAL_PUSH : 15);
        HostAuth recv = account.getOrCreateHostAuthRecv(this);
        recv.setConnection(protocol, server, port, flags);
        recv.setLogin(email, password);
        HostAuth send = account.getOrCreateHostAuthSend(this);
        // Exchange sends through the same server. The other kinds send through SMTP on port 465
        // with SSL, or 587 without.
        if (HostAuth.SCHEME_EAS.equals(protocol)) {
            send.setConnection(protocol, server, port, flags);
        } else {
            send.setConnection(HostAuth.SCHEME_SMTP, server, ssl ? 465 : 587, flags);
        }
        send.setLogin(email, password);
        // Disabled so a second tap cannot start a second check; checkAndCommit enables it again if
        // the check fails.
        v.setEnabled(false);
        checkAndCommit(this, account, mServerView);
    }

    private static int parsePort(String text, String protocol, boolean ssl) {
        try {
            // Empty or non-numeric text throws and selects the default; for example, POP3 with SSL
            // gives 995 and IMAP without SSL gives 143.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            if (HostAuth.SCHEME_EAS.equals(protocol)) return ssl ? 443 : 80;
            if (HostAuth.SCHEME_POP3.equals(protocol)) return ssl ? 995 : 110;
            return ssl ? 993 : 143;
        }
    }

    /**
     * Checks the account's incoming server (for Exchange: through the engine, fetching its
     * policy), then stores the account and ends the setup flow; a failure is shown on errorView.
     */
    static void checkAndCommit(final Activity activity, final Account account,
            final TextView errorView) {
        // The application context is used because the background task may outlive the activity.
        final Context context = activity.getApplicationContext();
        new EmailAsyncTask<Void, Void, String>(null) {
            @Override
            protected String doInBackground(Void... params) {
                int code;
                Bundle bundle;
                try {
                    bundle = Store.getInstance(account, context).checkSettings();
                    // A null bundle yields code 0. That is neither CHECK_OK nor a handled code, so
                    // it ends as the generic server failure message.
                    code = bundle == null ? 0 : bundle.getInt("validate_result_code");
                } catch (MessagingException e) {
                    Log.w(TAG, "checkSettings failed: " + e);
                    // A connection failure reaches the user only as the generic server message;
                    // the exception itself is just logged.
                    return context.getString(R.string.account_setup_failed_dlg_server_message);
                }
                if (code == CHECK_POLICIES_REQUIRED) {
                    // A server that demands policies does not fail the setup. The policy is kept
                    // and the account is put on security hold, then stored like an accepted one.
                    account.mPolicy = Policy.fromSuper(bundle.getParcelable("validate_policy_set"));
                    account.mFlags |= Account.FLAGS_SECURITY_HOLD;
                } else if (code == CHECK_AUTHENTICATION_FAILED) {
                    return context.getString(R.string.account_setup_failed_dlg_auth_message);
                } else if (code != CHECK_OK) {
                    // The server's own error text is used when the bundle carries one.
                    String message = bundle == null ? null
                            : bundle.getString("validate_error_message");
                    return message != null ? message
                            : context.getString(R.string.account_setup_failed_dlg_server_message);
                }
                // Set before commitSettings so that the default flag is part of the stored row.
                if (SetupData.isDefault()) account.setDefaultAccount(true);
                AccountSettingsUtils.commitSettings(context, account);
                boolean eas = account.isEasAccount(context);
                // All three booleans equal the Exchange test, so these options are on only for
                // Exchange accounts.
                MailService.setupAccountManagerAccount(context, account, true, eas, eas, eas,
                        null);
                Email.setServicesEnabledSync(context);
                if (eas) EmailServiceUtils.startExchangeService(context);
                EmailStats.getInstance(context).logAccountAdded(account, false);
                // A null result tells onSuccess that the account was stored.
                return null;
            }

            @Override
            protected void onSuccess(String error) {
                if (error != null) {
                    errorView.setError(error);
                    // This static code keeps no reference to the Next button, so it is looked up
                    // again; it may be absent from the screen that started the check.
                    View next = activity.findViewById(R.id.next);
                    if (next != null) next.setEnabled(true);
                } else {
                    finishSetup(activity, account);
                }
            }
        }.executeParallel();
    }

    /** Ends the flow: answers the account manager and opens the new account's inbox. */
    private static void finishSetup(Activity activity, Account account) {
        AccountAuthenticatorResponse response = SetupData.getAccountAuthenticatorResponse();
        if (response != null) {
            Bundle b = new Bundle();
            b.putString(AccountManager.KEY_ACCOUNT_NAME, account.mEmailAddress);
            response.onResult(b);
            // Cleared so that the response is answered only once.
            SetupData.setAccountAuthenticatorResponse(null);
        }
        int mode = SetupData.getFlowMode();
        // Only these flow modes go on to open the inbox; any other mode just closes the screen.
        if (mode == SetupData.FLOW_MODE_NORMAL || mode == 1) {
            activity.startActivity(Welcome.createAccountShortcutIntent(activity,
                    account.mCompatibilityUuid, -1, null));
        }
        activity.finish();
    }
}
