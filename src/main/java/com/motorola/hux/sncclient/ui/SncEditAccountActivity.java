/*
 * Lets the user edit an existing SNC account's email address, password, account name, display name
 * and contacts service, then posts the change to the server through TransactionService. onCreate
 * loads the stored account into the fields and registers a receiver for SNC responses, and
 * processData fills in the endpoint ids, service checkboxes and provider name using the inherited
 * mAdapter. Pressing OK sends a MODIFY_ACCOUNT request flagged for a password change. When that
 * succeeds, the receiver sends a second request without the flag, and the screen finishes only
 * after the second one succeeds. A failure dismisses the spinner and builds an error dialog, shown
 * at once or when the window next regains focus.
 */
package com.motorola.hux.sncclient.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.email.activity.Welcome;
import com.motorola.hux.sncclient.R;
import com.motorola.hux.sncclient.protocol.EndpointServices;
import com.motorola.hux.sncclient.protocol.UserEndpoint;
import com.motorola.hux.sncclient.services.TransactionService;
import com.motorola.hux.sncclient.utils.EmailAccount;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;
import com.motorola.hux.sncclient.utils.SncActions;
import com.motorola.hux.sncclient.utils.SncCheckinStats;
import com.motorola.hux.sncclient.utils.SncUtils;

import java.net.HttpURLConnection;

/**
 * This activity lets the user edit an account that is set up with the SNC server. The
 * modified credentials, names and services (email and contacts) are posted to the server.
 */
public class SncEditAccountActivity extends SncBasicActivity {

    private static String TAG = SncEditAccountActivity.class.getSimpleName();

    // Handler to SNC brodcast receiver
    private SncRespBroadcastReceiver mReceiver = null;

    // Alert Dialog to be shown when there is any error
    private AlertDialog mAlertDialog = null;

    // to check if this activity window has focus.
    private boolean mHasFocus = false;

    // Account Id, User endpoint Id and provider endpoint Id
    private long mAccountId;
    /**
     * Filled in processData from the user endpoint row (account_id and provider_id columns) and
     * from the provider lookup; every request built by postAuthenticationRequest copies the two
     * endpoint ids.
     */
    private String mUserEndpointId;
    private String mMasterEndpointId;
    private String mProvider;

    // Progress spinner
    private ProgressDialog mProgressSpinner;

    // Cursor reference
    private Cursor mCursor;

    // UI Controls
    private AutoCompleteTextView mUserName;
    private EditText mPassword;
    private EditText mAccountName;
    private EditText mRealName;
    private CheckBox mShowPassword;
    private CheckBox mEmailService;
    private CheckBox mContactsService;
    private TextView mProviderDisplayName;

    // Flag which indicates whether a password change still needs to be posted to the server
    private boolean mNeedModifyPasswd = false;

    // Buttons
    private Button mCancelButton;
    private Button mOkButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snc_edit_account);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Get the account Id
        mAccountId = getIntent().getLongExtra("accountId", 0);
        // The id comes from the accountId extra and is 0 when that extra is absent. If no account
        // matches, the activity finishes without setting up any field or the receiver, which is
        // why onDestroy null-checks mReceiver.
        EmailAccount account = EmailAccount.getAccount(getApplicationContext(), mAccountId);
        if (account == null) {
            // this shouldn't happen
            finish();
        } else {
            // Get the provider display name
            mProviderDisplayName = (TextView) findViewById (R.id.provider_display_name);

            // Get UI controls
            mUserName = (AutoCompleteTextView) findViewById(R.id.name);
            mUserName.setText(account.getEmailAddress());
            // The password field is not prefilled, so OK stays disabled until the user types a
            // password.
            setUpPasswordTextBox();

            mAccountName = (EditText) findViewById(R.id.account_name);
            mAccountName.setText(account.getAccountName());

            // Get the real NAME
            mRealName = (EditText) findViewById(R.id.real_name);
            mRealName.setText(account.getUserName());

            setTitle(account.getAccountName());

            // Setup ActionBar (cancel and okay button)
            setUpActionBar();

            // Register receiver
            mReceiver = new SncRespBroadcastReceiver();
            IntentFilter filter = new IntentFilter("com.motorola.hux.sncclient.SNC_RESPONSE");
            // Only broadcasts from senders holding the SNC_RESPONSE permission reach the receiver;
            // it is unregistered again in onDestroy.
            registerReceiver(mReceiver, filter,
                    "com.motorola.hux.sncclient.permission.SNC_RESPONSE", null);;
        }
    }

    @Override
    public void processData() {

        // Get the provider name for the account
        mProvider = SncUtils.getProvider(this, mAccountId);

        // Get the user endpoint details from database
        mCursor = mAdapter.getUserEndpointDetails(mAccountId);
        // With no user endpoint row there are no ids for the later queries, so the screen closes.
        if (mCursor == null || mCursor.getCount() == 0 || !mCursor.moveToFirst()) {
            if (mCursor != null) {
                mCursor.close();
            }
            finish();
            return;
        }

        // Columns are looked up by name and only the first row is read; the cursor is closed
        // before mCursor is reused for the next query.
        int masterEndPointIdCol = mCursor.getColumnIndex("provider_id");
        int userEndPointIdCol = mCursor.getColumnIndex("account_id");

        // Get master and user endpoint Id
        mMasterEndpointId = mCursor.getString(masterEndPointIdCol);
        mUserEndpointId = mCursor.getString(userEndPointIdCol);

        mCursor.close();

        // Check which all services are provided
        mCursor = mAdapter.getServicesProvided(mMasterEndpointId);

        // Get the UI controls for email and contacts
        mEmailService = (CheckBox) findViewById(R.id.email_checkbox);
        mContactsService = (CheckBox) findViewById(R.id.contacts_checkbox);
        // Contacts starts hidden and reappears only if the provider lists service "2".
        mContactsService.setVisibility(View.GONE);

        // walk through all the services and show the corresponding checkboxes
        if (mCursor != null && mCursor.getCount() > 0) {
            if (mCursor.moveToFirst()) {
                do {
                    int index = mCursor.getColumnIndex("service_id");
                    String service = mCursor.getString(index);
                    // Service "1" drives the email checkbox, which is shown, checked and disabled
                    // so the user cannot turn it off; "2" only reveals the contacts checkbox, and
                    // the active-services pass below sets whether it is checked.
                    if ("1".equals(service)) {
                        mEmailService.setVisibility(View.VISIBLE);
                        mEmailService.setEnabled(false);
                        mEmailService.setChecked(true);
                    } else if ("2".equals(service)) {
                        mContactsService.setVisibility(View.VISIBLE);
                    }
                } while (mCursor.moveToNext());
            }
        }

        if (mCursor != null) {
            mCursor.close();
        }

        // if both services are hidden then do not check the active services
        if (mContactsService.isShown() || mEmailService.isShown()) {
            // Check which all the services that are checked
            mCursor = mAdapter.getActiveServices(mUserEndpointId);
            // Each active-service row ticks the matching checkbox only if it is shown; isShown
            // needs the view and its ancestors to be visible, so a hidden checkbox stays
            // unchanged.
            if ((mCursor != null) && mCursor.getCount() > 0) {
                if (mCursor.moveToFirst()) {
                    do {
                        int index = mCursor.getColumnIndex("service_id");
                        String service = mCursor.getString(index);
                        if ("1".equals(service)
                                && mEmailService.isShown()) {
                            mEmailService.setChecked(true);
                        } else if ("2".equals(service)
                                && mContactsService.isShown()) {
                            mContactsService.setChecked(true);
                        }
                    } while (mCursor.moveToNext());
                }
            }
            if (mCursor != null) {
                mCursor.close();
            }
        }

        // Get the master endpoint details from database which will provide
        // the display name of the provider
        mCursor = mAdapter.getMasterEndpointDetails(mMasterEndpointId);
        if (mCursor != null && mCursor.getCount() > 0) {
            if (mCursor.moveToFirst()) {
                int providerCol = mCursor.getColumnIndex("provider_display_name");
                String providerName = mCursor.getString(providerCol);
                // A null or empty display name leaves the provider label with the text from the
                // layout.
                if (providerName != null && !providerName.isEmpty()) {
                	mProviderDisplayName.setText(providerName);
                }
            }
        }
        if (mCursor != null) {
            mCursor.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Up navigation starts Welcome as a launcher-style main intent and closes this screen,
            // instead of returning to a parent activity.
            case android.R.id.home:
                {
                    // select the top level category
                    Intent intent = new Intent(this, Welcome.class);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setAction(Intent.ACTION_MAIN);
                    startActivity(intent);
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // mReceiver stays null when onCreate finished early because the account was missing.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }

        // Any dialog still showing is dismissed so it is not left on the window of the destroyed
        // activity.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        if (mProgressSpinner != null && mProgressSpinner.isShowing()) {
            mProgressSpinner.dismiss();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // When the user leaves the screen, for example by pressing Home, the edit ends instead of
        // staying open to resume.
        finish();
    }

    @Override
    public void onWindowFocusChanged(final boolean newHasFocus) {
        super.onWindowFocusChanged(newHasFocus);
        // showModifyEndpointError reads this flag to decide whether to show its dialog now; a
        // dialog built while the window had no focus is shown here once focus returns.
        mHasFocus = newHasFocus;
        if (mHasFocus && mAlertDialog != null && !mAlertDialog.isShowing()) {
            mAlertDialog.show();
        }
    }

    /**
     * setup up cancel and OK button. The OK button starts disabled.
     */
    private void setUpActionBar() {
        // Cancel finishes without posting anything, then hides the keyboard using the password
        // field's window token.
        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // finish the activity
                finish();
                InputMethodManager imm = (InputMethodManager) SncEditAccountActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
                }
            }});

        // OK starts disabled. Only validateNextButton enables it, once both the password and the
        // email field are non-empty.
        mOkButton = (Button) findViewById(R.id.okay_button);
        mOkButton.setOnClickListener(new View.OnClickListener(){
            // Passing true marks that a second MODIFY_ACCOUNT request must follow when the first
            // one succeeds.
            @Override
            public void onClick(View v) {
                // post the modified account details
                postAuthenticationRequest(true);
            }});

        // do the initial setup of the button, disable OK button at the start
        mOkButton.setEnabled(false);
    }

    /**
     * Action Handler which will process the broadcast received from the Service
     */
    private class SncRespBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An absent extra yields status false and error code -1; broadcasts for any other
            // action or command are ignored.
            String action = intent.getAction();
            SncActions cmd = (SncActions)intent.getSerializableExtra("snc_action");
            boolean response = intent.getBooleanExtra("snc_response_status", false);
            int errorCode = intent.getIntExtra("snc_error_code", -1);
            String errorMessage = intent.getStringExtra("snc_error_message");

            // Check for the response to MODIFY_ACCOUNT only
            if ("com.motorola.hux.sncclient.SNC_RESPONSE".equals(action)
                    && SncActions.MODIFY_ACCOUNT.equals(cmd)) {
                // Success with mNeedModifyPasswd true means the first request of the pair is done,
                // so the same fields are posted again with the flag cleared; only the second
                // success reaches the finishing branch. Example: OK, then a request with
                // change_password true, success, a request with false, success, then the toast and
                // finish.
                if (response) {
                    Log.i(TAG, "Received success for MODIFY_ACCOUNT");
                    // if change account details was done at server, then post the password change
                    if (!mNeedModifyPasswd) {

                        // Dismiss the spinner icon and show success
                        if (mProgressSpinner != null && mProgressSpinner.isShowing()) {
                            // The second post reuses the spinner created by the first instead of
                            // making a new one, so this branch is where it is dismissed and the
                            // toast is shown.
                            mProgressSpinner.dismiss();
                            mProgressSpinner = null;

                            Toast toast = Toast.makeText(SncEditAccountActivity.this,
                                    R.string.snc_credentials_invalid_success, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        // Log the checkin info
                        SncCheckinStats.getInstance(context).logAccountsSetup(mProvider,
                                "MODIFY");
                        // finish the activity window
                        finish();
                        // The keyboard is still hidden after finish(), because finish only
                        // schedules the teardown of the activity.
                        InputMethodManager imm = (InputMethodManager) SncEditAccountActivity.this
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
                        }
                    } else {
                        // Catch here and post the change in PASSWORD
                        postAuthenticationRequest(false);
                    }

                } else {
                    // The spinner reference is cleared so the next post builds a new one. OK is
                    // re-enabled if both fields are still filled, and a retry starts the
                    // two-request pair again from the beginning.
                    Log.e (TAG, "Received Failure for MODIFY_ACCOUNT");
                    // Dismiss the spinner icon
                    if (mProgressSpinner != null && mProgressSpinner.isShowing()) {
                        mProgressSpinner.dismiss();
                        mProgressSpinner = null;
                    }
                    showModifyEndpointError(errorCode, errorMessage);
                    validateNextButton();
                }
            }
        }
    }

    /**
     * Builds a UserEndpoint from the current field values and the ids set in processData, then
     * asks TransactionService to send it as MODIFY_ACCOUNT; the result comes back through
     * SncRespBroadcastReceiver. processing is stored in mNeedModifyPasswd before the intent goes
     * out, and the receiver reads it to decide whether another post follows. OK stays disabled
     * until a failure or a password edit enables it again.
     */
    private void postAuthenticationRequest(boolean processing) {

        // Disable the OK button
        mOkButton.setEnabled(false);
        UserEndpoint userEndpoint = new UserEndpoint();

        // Set the user and provider endpoint Ids
        userEndpoint.mUserEndpointId = mUserEndpointId;
        userEndpoint.mProviderId = mMasterEndpointId;

        // Get the user email address
        userEndpoint.mEmailAddress = mUserName.getText().toString();

        // Get the password
        userEndpoint.mPassword = mPassword.getText().toString();

        // Set the account name
        userEndpoint.mAccountName = mAccountName.getText().toString();

        // Set the user display name
        userEndpoint.mDisplayName = mRealName.getText().toString();

        // Set the service
        EndpointServices service = new EndpointServices();
        // Service "1" is sent on every request whatever the email checkbox shows, matching that
        // checkbox being disabled; "2" is added only when contacts is ticked.
        service.mServiceId = "1";
        userEndpoint.mServiceInfo.add(service);

        if (mContactsService.isChecked()) {
            service = new EndpointServices();
            service.mServiceId = "2";
            userEndpoint.mServiceInfo.add(service);
        }

        // Contains the flag which would indicate whether Password change needs to be posted
        mNeedModifyPasswd = processing;

        // Post the modify account request
        Intent createEp = new Intent(this, TransactionService.class);
        createEp.putExtra("snc_action", SncActions.MODIFY_ACCOUNT);
        createEp.putExtra("snc_request", userEndpoint);
        createEp.putExtra("snc_change_password", mNeedModifyPasswd);
        startService(createEp);

        // One spinner covers both requests of the pair: the follow-up post finds it non-null and
        // leaves it showing. It cannot be cancelled, and its key listener consumes only the search
        // key.
        if (mProgressSpinner == null) {
            mProgressSpinner = new ProgressDialog(this);
            mProgressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressSpinner.setIndeterminate(true);
            mProgressSpinner.setCancelable(false);
            mProgressSpinner.setMessage(getResources().getString(R.string.snc_address_sync_message));
            mProgressSpinner.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_SEARCH;
                }
            });
            mProgressSpinner.show();
            // The message view is looked up after show(), once the dialog's content exists, to set
            // its text size to 18.
            if (mProgressSpinner.findViewById(android.R.id.message) != null) {
                ((TextView)mProgressSpinner.findViewById(android.R.id.message)).setTextSize(18.0F);
            }
        }
    }

    /**
     * This method will enable the OK button, if the password and user name are filled.
     */
    private void validateNextButton () {

        // length() counts characters, so even a single space in each field enables OK. Only
        // password edits and failed responses call this method, so editing the email field alone
        // does not re-check it.
        if (mPassword.length() > 0 && mUserName.length() > 0) {
            mOkButton.setEnabled(true);
        } else {
            mOkButton.setEnabled(false);
        }
    }

    /**
     * Finds the password field, re-checks OK on every text change, and hooks up the show-password
     * checkbox.
     */
    private void setUpPasswordTextBox() {
        mPassword = (EditText) findViewById(R.id.password);
        mPassword.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                validateNextButton();
            }
        });

        mShowPassword = (CheckBox) findViewById(R.id.show_password);
        mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView == mShowPassword) {
                    // Changing the input type can move the cursor, so the selection start is saved
                    // first and restored afterwards; switching between the visible and hidden
                    // password variations leaves the text unchanged.
                    int curPos = mPassword.getSelectionStart();
                    if (isChecked) {
                        mPassword.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else {
                        mPassword.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    mPassword.setSelection(curPos);
                }
            }
        });
    }

    /**
     * Maps the response's error code to a message and builds the dialog into mAlertDialog. It is
     * shown now only if the window has focus; otherwise onWindowFocusChanged shows it later.
     * Closing it with OK or by cancelling clears mAlertDialog so it is not shown again.
     */
    private void showModifyEndpointError(int errorCode, String errorMessage) {
        final AlertDialog.Builder bldDlg = new AlertDialog.Builder(this);
        bldDlg.setIcon(android.R.drawable.ic_dialog_alert);
        bldDlg.setTitle(android.R.string.dialog_alert_title);
        bldDlg.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int i) {
                        dlg.dismiss();
                        mAlertDialog = null;
                        // if a 401 retry is pending, relaunch the authenticator
                        if (SncAccountPrefs.SncRetryStatus.NO_OP != SncAccountPrefs
                                .get401RetryStatus(SncEditAccountActivity.this)) {
                            startActivity(SncUtils
                                    .getAuthenticatorIntent(SncEditAccountActivity.this));
                            finish();
                        }
                    }
                });
        bldDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                mAlertDialog = null;
            }
        });
        bldDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });

        // 401 and 503 are the HttpURLConnection constants. 1000 shares the unavailable text with
        // 503, and 1001 and 1002 each have their own string. Any other code uses the server's
        // errorMessage, or a generic sync error when that is null.
        switch (errorCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                bldDlg.setMessage(R.string.account_setup_basics_protocol_authentication_failure_new);
                break;
            case HttpURLConnection.HTTP_UNAVAILABLE:
            case 1000:
                bldDlg.setMessage(R.string.snc_provider_unavailable);
                break;
            case 1001:
                bldDlg.setMessage(R.string.nodata_conn_msg);
                break;
            case 1002:
                bldDlg.setMessage(R.string.no_data_conn_no_pin);
                break;
            default:
                if (errorMessage != null) {
                    bldDlg.setMessage(errorMessage);
                } else {
                    bldDlg.setMessage(R.string.snc_address_sync_error);
                }
        }
        // A pending 401 retry replaces whatever message the switch chose, because a later
        // setMessage overwrites the earlier one; for example, code 1001 with a retry pending shows
        // the relaunch text.
        if (SncAccountPrefs.SncRetryStatus.NO_OP != SncAccountPrefs.get401RetryStatus(this)) {
            bldDlg.setMessage(R.string.snc_relaunch_account_setup);
        }

        // An older dialog still on screen is dismissed before its reference is replaced, so only
        // one error dialog is shown at a time.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = bldDlg.create();

        /* Window has focus, show the dialog immediately */
        if (mHasFocus && mAlertDialog != null) {
            mAlertDialog.show();
            if (mAlertDialog.findViewById(android.R.id.message) != null) {
                ((TextView)mAlertDialog.findViewById(android.R.id.message)).setTextSize(18.0F);
            }

            // The text sizes are set only after show(), once the dialog's views exist, and each
            // lookup is null-checked.
            if (mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18.0F);
            }
            if (mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18.0F);
            }
        }
    }
}
