/*
 * Lets the user choose one of the stored user endpoints, enter its password and send a
 * RESTORE_ACCOUNT request to TransactionService, then reacts to the SNC_RESPONSE broadcasts that
 * come back. The Spinner, the request builder, setDefaultAccount and the provider-list dialog all
 * read the row at mPosition in mListCursor, so that index and that cursor are the shared state.
 * processData fills the cursor and launches SncImportAccountsDialogActivity, whose result enables
 * the password field, skips, or deletes the stored accounts. Replies for RESTORE_ACCOUNT and
 * GET_PROFILE may arrive in either order, so each outcome is kept in a static RESP_STATE. The
 * combination of the two decides whether the restore screens open, the default-account dialog
 * appears, an error dialog is shown, or the activity finishes.
 */
package com.motorola.hux.sncclient.ui;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.hux.sncclient.R;
import com.motorola.hux.sncclient.protocol.EndpointServices;
import com.motorola.hux.sncclient.protocol.UserEndpoint;
import com.motorola.hux.sncclient.services.TransactionService;
import com.motorola.hux.sncclient.utils.EmailAccount;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;
import com.motorola.hux.sncclient.utils.SncAccountPrefs.SncRetryStatus;
import com.motorola.hux.sncclient.utils.SncActions;
import com.motorola.hux.sncclient.utils.SncUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class is for importing email accounts from hux.
 *
 */

public class SncImportAccountsActivity extends SncBasicActivity {

    private final static String TAG = "SncImportAccount";

    /**
     * Intent extra keys. They are used when requests are sent to TransactionService, and
     * SERVICE_ACTION is also read back from the response broadcast to tell which command answered.
     */
    private static final String SERVICE_ACTION = "snc_action";
    private static final String SERVICE_REQUEST = "snc_request";

    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_PROVIDER_LIST = 1;
    private static final int DIALOG_RESTORE_PROGRESS = 2;
    private static final int DIALOG_RESTORE_ERROR = 3;

    /**
     * Read from the "show_inbox" extra, which defaults to true. When false, the title, icon and
     * setup-progress text change and an options menu is inflated. Back is ignored in that mode.
     * The value is forwarded to every activity started from here.
     */
    private boolean mShowInbox;
    /**
     * Null unless the launching intent carried an AccountManager response. Every use checks for
     * null first. It receives onError(ERROR_CODE_CANCELED) on skip, back and fatal errors, and
     * onResult(null) when the restore succeeds.
     */
    private AccountAuthenticatorResponse mAuthenticatorResponse = null;

    private SimpleCursorAdapter		mSpinnerAdapter	 = null;
    private SncRespBroadcastReceiver	mReceiver        = null;
    private ProgressDialog	   		mProgressDialog  = null;
    /**
     * Rows of user endpoints with email_address, account_id, provider_id and setupdb_account_id
     * columns. The Next click handler and StartDefaultAccountSelection replace it, and onDestroy
     * closes it.
     */
    private Cursor			   		mListCursor      = null;
    private Button             		mSkipButton      = null;
    private Button                  mNextButton      = null;
    private Button                  mDeleteLink      = null;
    private EditText                mPassword        = null;
    private CheckBox                checkBox         = null;
    private TextView                mMessageDeleteView = null;

    /**
     * Index of the chosen row in mListCursor. It is set by the Spinner listener, by the dialog
     * activity's result and by the provider-list dialog, and it is reset to 0 when that dialog is
     * built.
     */
    private int               		mPosition        = 0;
    /**
     * Holds whichever alert is current, either the error dialog or the provider-list dialog.
     * onWindowFocusChanged shows it again while it is non-null, and the error dialog's OK and
     * cancel handlers set it back to null.
     */
    private AlertDialog       		mAlertDialog     = null;
    private AlertDialog             mImportMailIdsDlg = null;
    private boolean            		mHasFocus        = false;
    /**
     * False while a 401 retry is in progress. Success paths then finish instead of opening the
     * restore or default-account screens.
     */
    private boolean              	mShowRestoreScreen = true;

    /**
     * Overwritten from "snc_error_code" on every response broadcast, including successes, and -1
     * when the extra is absent. It selects the error text in getErrMsg and the action taken by the
     * error dialog's OK button.
     */
    private int               		mErrCode         = -1;
    /**
     * Server-supplied text, used only when mErrCode matches none of the known codes.
     */
    private String              	mErrMsg          = null;
    Spinner accountList = null ;
    private TextView                mTxtView_SetupProgress = null;
    /**
     * NONE means no reply has arrived yet for that command.
     */
    public enum RESP_STATE {
        NONE,
        SUCCESS,
        FAILURE
    }

    /**
     *   GET_PROFILE and RESTORE ACCOUNTS command communicates with server.
     *   Since this is asynchronus call, maintaining the cmd states
     *   separate as these cmd can come in any order after posting.
     */
    public static RESP_STATE getProfileState   = RESP_STATE.NONE;
    /**
     * Both states are static, so they outlive a single activity instance, and this class only ever
     * assigns SUCCESS or FAILURE to them. The receiver compares them to decide what to do once
     * both replies have arrived.
     */
    public static RESP_STATE restoreAccntState = RESP_STATE.NONE;

    /*
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.snc_import_accounts);

        TextView textView_import_message = (TextView) findViewById(R.id.TextView_import_message);
        mMessageDeleteView = (TextView) findViewById(R.id.TextView_after_delete_message);

        /*
         * While a 401 retry is in progress, show the revisiting message
         * and hide the delete message.
         */
        if (SncRetryStatus.NO_OP != SncAccountPrefs.get401RetryStatus(SncImportAccountsActivity.this))
        {
            textView_import_message.setText(R.string.snc_revisiting_restore_required);
            mShowRestoreScreen = false;
            mMessageDeleteView.setVisibility(View.GONE);
        }
        // The AccountManager response forwarded by the authenticator flow, or null when the
        // activity is opened directly.
        mAuthenticatorResponse = getIntent().getParcelableExtra(
                AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        mShowInbox = getIntent().getBooleanExtra("show_inbox", true);

        accountList 	= (Spinner) findViewById(R.id.snc_importaccounts_Spinner);
        mPassword       = (EditText) findViewById(R.id.snc_import_accounts_password_editText);
        // The password stays disabled until the dialog activity returns result 2 in
        // onActivityResult.
        mPassword.setEnabled(false);

        mDeleteLink 	= (Button) findViewById(R.id.button_deletebutton_link);
        checkBox        = (CheckBox) findViewById(R.id.checkBox_show_hide_passwd);
        mTxtView_SetupProgress = (TextView)findViewById(R.id.TxtView_SetupProgress);


        // In setup mode (show_inbox false) the progress text, setup title and app icon are shown.
        if (!mShowInbox) {
            mTxtView_SetupProgress.setVisibility(View.VISIBLE);
            setTitle(R.string.account_select_title);
            if (getActionBar() != null) {
                getActionBar().setIcon(R.drawable.icon);
            }
        } else {
            mTxtView_SetupProgress.setVisibility(View.GONE);
        }

        // The state is reset on each creation. RestoreExchangeAccount later reads it to choose
        // which restore screen to open, and the delete path sets it to DELETE_ALL.
        SncUtils.SetExchangeAccountState(SncImportAccountsActivity.this, "NOT_RESTORED");
        /*
         *
         * TextWatcher is added so that it can calidate next button.
         *
         */
        mPassword.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Re-checks the Next button after every edit, so it is enabled only while the
                // password is non-empty.
                validateNextButton();
            }
        });

        mSkipButton = (Button) findViewById(R.id.snc_import_accounts_skip_button);

        mNextButton = (Button) findViewById(R.id.snc_nextButton);
        // During a 401 retry the same button is relabelled OK; it still sends the restore request.
        if (SncRetryStatus.NO_OP != SncAccountPrefs.get401RetryStatus(SncImportAccountsActivity.this))
        {
            mNextButton.setText(R.string.snc_id_ok);
        }
        // Starts disabled because the password field is empty.
        mNextButton.setEnabled(false);

        mSkipButton.setOnClickListener(new OnClickListener() {
            /*
             *
             *  Start the skip precess
             *
             */
            public void onClick(View v) {
                onSkipButtonClick();
            }
        });

        mNextButton.setOnClickListener(new OnClickListener() {

            /*
             *
             *  Start validate account based on account Id and password entered by the user
             *
             */
            public void onClick(View v) {
                /*
                 *
                 * Disable next button and call validate account
                 *
                 */
                mNextButton.setEnabled(false);
                // The progress dialog stays up until the failure broadcast,
                // RestoreExchangeAccount, StartDefaultAccountSelection or onDestroy dismisses it.
                showDialog(DIALOG_RESTORE_PROGRESS);
                // postAuthenticationRequest needs a row at mPosition. If the cursor is empty or
                // cannot move to its first row, it is replaced by a fresh query before posting.
                if (mListCursor.getCount() == 0 || !mListCursor.moveToFirst()) {
                    /*
                     *  The cursor may have been closed, so reload the user endpoints
                     *  from the adapter before posting the request.
                     *
                     */
                    stopManagingCursor(mListCursor);
                    // The old cursor is unmanaged before it is closed, so the activity will not
                    // later try to requery or close a cursor it no longer owns.
                    mListCursor.close();
                    // The query runs on a background thread. onPostExecute then runs on the main
                    // thread, where it manages the new cursor and either posts the request or
                    // finishes when there are still no rows.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            mListCursor = mAdapter.getAllUserEndpoints();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            if (mListCursor != null) {
                                startManagingCursor(mListCursor);

                                if (mListCursor.getCount() > 0 && mListCursor.moveToFirst()) {
                                    postAuthenticationRequest();
                                } else {
                                    finish();
                                }
                            } else {
                                finish();
                            }
                        }
                    }.execute();
                } else {
                    // The cursor already has rows, so the request is sent straight away.
                    postAuthenticationRequest();
                }
            }
        });

        /*
         * On click of checkbox, showing the password text entered by the user in
         * password field.
         */
        checkBox.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                // Changing the input type moves the caret, so its position is saved first and
                // restored afterwards.
                int curPos = mPassword.getSelectionStart();
                if (checkBox.isChecked()) {
                    // A checked box shows the text as a visible password; an unchecked box masks
                    // it again.
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                else {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                mPassword.setSelection(curPos);
            }
        });
        mDeleteLink.setOnClickListener(new OnClickListener() {

            /*
             *
             *  Delete the account from SNC AC.
             *
             */
            public void onClick(View v) {
                // Takes the same path as result code 4 from the dialog activity: delete the stored
                // accounts and add a new one.
                onCreateNewAccountButtonClick();
            }
        });

        if (SncRetryStatus.NO_OP != SncAccountPrefs.get401RetryStatus(SncImportAccountsActivity.this))
        {
            // During a retry only the Next/OK path stays available.
            mSkipButton.setVisibility(View.GONE);
            mDeleteLink.setVisibility(View.GONE);
        }

        // Only broadcasts sent with the SNC_RESPONSE permission reach this receiver. onDestroy
        // unregisters it.
        mReceiver = new SncRespBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.hux.sncclient.SNC_RESPONSE");
        registerReceiver(mReceiver, intentFilter,
                "com.motorola.hux.sncclient.permission.SNC_RESPONSE", null);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only in setup mode. Returning true still shows the (empty) menu in
        // inbox mode.
        if (!mShowInbox) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.snc_import_exist_account_menu, menu);
        }

        return true;
    }

    /**
     * Loads every user endpoint into mListCursor, binds it to the Spinner, and launches
     * SncImportAccountsDialogActivity with the list of addresses under request code 1. The answer
     * comes back through onActivityResult.
     */
    public void processData() {
        mListCursor = mAdapter.getAllUserEndpoints();

        /*
         * Without any user endpoint there is nothing to import:
         * cancel the authenticator request and finish.
         *
         */
        if (mListCursor == null || mListCursor.getCount() == 0) {
            if (mAuthenticatorResponse != null) {
                mAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "Cancelled");
            }
            finish();
        }
        else {
            // Positions the cursor on its first row before it is handed to the adapter.
            mListCursor.moveToFirst();

            /*
             * Get the startManagingCursor to get the association of
             * mListCursor to the current SncImportAccountActivity
             */
            startManagingCursor(mListCursor);

            // Each Spinner row shows the email_address column in the platform's text1 view.
            String[] from = { "email_address" };
            int[] to = { android.R.id.text1 };
            mSpinnerAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,
                    mListCursor, from, to);
            mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            accountList.setAdapter(mSpinnerAdapter);

	    /*
	     * Keep track of the item selected in the dropdown spinner list
	     */
            accountList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int pos,
                        long arg3) {
	                Log.v(TAG, "ITEM Selected " + pos);
	                // Choosing the row that is already selected keeps the typed password. Only a
	                // change of row clears it.
	                if (mPosition != pos) {
	                    // On selecting another account, clear the password editText field to avoid mismatch.
	                    mPassword.setText("");
                    }
                    mPosition = pos;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter /*parent*/) { }
            });

		// Collects each address in cursor order, so array index i matches cursor position i. The
		// dialog's returned index can therefore be used directly as mPosition.
		ArrayList<String> items = new ArrayList<String>();

		/*
		 * Added the emailIds present in DB and to be passed to importdialog
		 * pop-up
		 */

		mListCursor.moveToFirst();
		while (!mListCursor.isAfterLast()) {

			items.add(mListCursor.getString(mListCursor
					.getColumnIndex("email_address")));

			mListCursor.moveToNext();
		}

		String[] emailIds = items.toArray(new String[items.size()]);

		// Walking the rows leaves the cursor after the last one, so it is moved back to the first
		// row.
		mListCursor.moveToFirst();
		Log.v(TAG," Email Ids sent to dialog ==>" + Arrays.toString(emailIds));

		Intent dialogImportAccounts = new Intent(SncImportAccountsActivity.this,
				SncImportAccountsDialogActivity.class);
		dialogImportAccounts.putExtra("ACCOUNTS_LIST", emailIds);
		startActivityForResult(dialogImportAccounts, 1);

        }
    }

    /**
     * Builds a UserEndpoint from the row at mPosition: account_id, email, provider, the typed
     * password and a service list. It then starts TransactionService with RESTORE_ACCOUNT. The
     * outcome arrives later through SncRespBroadcastReceiver, not as a return value.
     */
    private void postAuthenticationRequest() {

        ArrayList<EndpointServices> serviceInfoList = new ArrayList<EndpointServices>();
        EndpointServices endpointservice = new EndpointServices();

        // First add the service which is always requested
        endpointservice.mServiceId = "1";
        serviceInfoList.add(endpointservice);
        // mPosition must be a valid row index of mListCursor here. Otherwise the getString calls
        // below have no row to read.
        mListCursor.moveToPosition(mPosition);

        UserEndpoint userEP1 = new UserEndpoint();
        userEP1.mUserEndpointId = mListCursor.getString(
                mListCursor.getColumnIndex("account_id"));

        Cursor endpointservices = mAdapter.getActiveServices(userEP1.mUserEndpointId);
        if (endpointservices != null) {
            if (endpointservices.getCount() > 0) {
                endpointservices.moveToFirst();
                String serviceId;
                do {
                    serviceId = endpointservices.getString(endpointservices
                            .getColumnIndex("service_id"));

                    // Only service id "2" is copied from the active services, and the loop stops
                    // at the first match. For example, active services 1, 2 and 3 give the list
                    // [1, 2], and no active services give [1].
                    if ("2".equals(serviceId)) {
                        endpointservice = new EndpointServices();
                        endpointservice.mServiceId = serviceId;
                        serviceInfoList.add(endpointservice);
                        break;
                    }
                } while (endpointservices.moveToNext());
            }

            // The services cursor is closed even when it has no rows.
            endpointservices.close();
        }

        // The password is read at send time, so it matches the field as the user left it.
        userEP1.mPassword = mPassword.getText().toString();

        userEP1.mEmailAddress = mListCursor.getString(mListCursor
                .getColumnIndex("email_address"));
        userEP1.mProviderId = mListCursor.getString(mListCursor
                .getColumnIndex("provider_id"));

        userEP1.mServiceInfo = serviceInfoList;

        Intent intent = new Intent(this, TransactionService.class);
        intent.putExtra(SERVICE_ACTION, SncActions.RESTORE_ACCOUNT);
        intent.putExtra(SERVICE_REQUEST, userEP1);
        startService(intent);
    }

    /**
     * Requeries so the rows reflect what the restore wrote. It then reads setupdb_account_id from
     * the row at mPosition, marks that account as the email default and returns its id.
     */
    private long setDefaultAccount() {

        mListCursor.requery();
        mListCursor.moveToFirst();
        mListCursor.moveToPosition(mPosition);
        long accountId = mListCursor.getLong(mListCursor
                .getColumnIndex("setupdb_account_id"));
        Log.v(TAG, "setDefaultAccount() accountId ==>" + accountId);
        EmailAccount.setDefaultAccount(SncImportAccountsActivity.this,
        accountId);
		return accountId;

    }

    /**
     * Opens SncRestoreExchangeAccounts when the stored exchange state is RESTORE_IN_PROGRESS, and
     * SncRestoreAccountActivity otherwise. Both receive show_inbox. The progress dialog is then
     * dismissed, and each caller finishes this activity afterwards.
     */
    private void RestoreExchangeAccount() {

        if (SncUtils.GetExchangeAccountState(SncImportAccountsActivity.this).equalsIgnoreCase(
                "RESTORE_IN_PROGRESS")) {
            Intent ImportActivity = new Intent(SncImportAccountsActivity.this,
                    SncRestoreExchangeAccounts.class);
            ImportActivity.putExtra("show_inbox", mShowInbox);
            startActivity(ImportActivity);
        }
        else {
            Intent ImportActivity = new Intent(SncImportAccountsActivity.this,
                    SncRestoreAccountActivity.class);
            ImportActivity.putExtra("show_inbox", mShowInbox);
            startActivity(ImportActivity);
        }

        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Maps mErrCode to display text. For 401 the text depends on whether a retry is allowed. 1000,
     * 1001 and 1002 each have a fixed string. Any other code, such as -1, uses mErrMsg if it is
     * set and otherwise the generic server-error string.
     */
    private String getErrMsg() {

        String errorMsg = null;
        switch (mErrCode) {
            case 401:
                if (SncRetryStatus.RETRY_ALLOWED == SncAccountPrefs
                        .get401RetryStatus(SncImportAccountsActivity.this))
                {
                    errorMsg = getString(R.string.snc_401_error_message);
                }
                else
                {
                    errorMsg = getString(R.string.snc_restore_error_401_message);
                }
                break;

            case 1000:
                errorMsg = getString(R.string.snc_connection_error_message);
                break;

            case 1001:
                errorMsg = getString(R.string.snc_delete_error_message);
                break;

            case 1002:
                errorMsg = getString(R.string.snc_exchange_restore_failure_message);
                break;

            default:
                if (mErrMsg != null) {
                    errorMsg = mErrMsg;
                }
                else {
                    errorMsg = getString(R.string.snc_server_error_message);
                }
                break;
        }

        return errorMsg;
    }

    /*
     *  (non-Javadoc)
     *  @see com.motorola.hux.sncclient.ui.SncBasicActivity#onCreateDialog(int)
     */
     protected Dialog onCreateDialog(int id) {

        // Each case creates its dialog and calls show() on it itself before returning it.
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_RESTORE_PROGRESS:
            {
                mProgressDialog = new ProgressDialog(SncImportAccountsActivity.this);
                mProgressDialog.setTitle(R.string.snc_importaccount_list_progress_title);
                mProgressDialog.setMessage(getString(R.string.snc_connecting_server_message));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setCancelable(false);
                // Swallows the search key so it cannot act on the dialog. setCancelable(false)
                // already blocks back and outside touches.
                mProgressDialog.setOnKeyListener(new OnKeyListener() {
             	   /*
             	    * (non-Javadoc)
             	    * @see android.content.DialogInterface.OnKeyListener#onKey(android.content.DialogInterface, int, android.view.KeyEvent)
             	    */
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                       if (keyCode == KeyEvent.KEYCODE_SEARCH)
                          return true;
                        return false;
                     }
                });
                mProgressDialog.show();

                // Enlarges the message text to 18 when the dialog exposes a standard message view.
                if (mProgressDialog.findViewById(android.R.id.message) != null)
                {
                    TextView tv = (TextView) mProgressDialog.findViewById(android.R.id.message);
                    tv.setTextSize(18);
                }
                dialog = mProgressDialog;

                break;
            }

            case DIALOG_RESTORE_ERROR:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(SncImportAccountsActivity.this);

                // The message text is taken from getErrMsg when the dialog is built.
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage(getErrMsg())
                        .setPositiveButton(android.R.string.ok,
                        	new DialogInterface.OnClickListener() {
                        	   	public void onClick(
                        	   		DialogInterface dialog, int whichButton) {

                               dialog.dismiss();
                               mAlertDialog = null;
                               // For 401, OK either starts the authenticator flow again when a
                               // retry is allowed or reports cancellation, and then finishes. For
                               // 1000 it reports cancellation and finishes. Any other code only
                               // closes the dialog, leaving the screen open so the user can retry.
                               if (mErrCode == 401) {
                                   if (SncRetryStatus.RETRY_ALLOWED == SncAccountPrefs
                                           .get401RetryStatus(SncImportAccountsActivity.this)) {
                                       Intent intent = SncUtils.getAuthenticatorIntent(
                                               SncImportAccountsActivity.this, mShowInbox, mAuthenticatorResponse);
                                       startActivity(intent);

                                   } else {
                                       if (mAuthenticatorResponse != null) {
                                           mAuthenticatorResponse.onError(
                                                   AccountManager.ERROR_CODE_CANCELED, "Cancelled");
                                       }
                                   }
                                   finish();
                               } else if (mErrCode == 1000) {
                                   if (mAuthenticatorResponse != null) {
                                       mAuthenticatorResponse.onError(
                                               AccountManager.ERROR_CODE_CANCELED, "Cancelled");
                                   }
                                   finish();
                               }
                         	}
                       });
                // Clearing mAlertDialog stops onWindowFocusChanged from showing the dialog again.
                builder.setOnCancelListener(new OnCancelListener() {
               	    /*
               	     *
               	     * (non-Javadoc)
               	     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
               	     */
                    public void onCancel(DialogInterface dialog) {
                       dialog.dismiss();
                       mAlertDialog = null;
                    }
                });
                builder.setOnKeyListener(new OnKeyListener() {
               	   /*
               	    * (non-Javadoc)
               	    * @see android.content.DialogInterface.OnKeyListener#onKey(android.content.DialogInterface, int, android.view.KeyEvent)
               	    */
                   public boolean onKey(DialogInterface dialog,
                                        int keyCode, KeyEvent event) {
                       if (keyCode == KeyEvent.KEYCODE_SEARCH)
                          return true;
                        return false;
                     }
                });
                // The dialog can only be left through OK.
                builder.setCancelable(false);
                mAlertDialog = builder.create();
                mAlertDialog.show();

                if (mAlertDialog.findViewById(android.R.id.message) != null)
                {
                    TextView tv = (TextView) mAlertDialog.findViewById(android.R.id.message);
                    tv.setTextSize(18);
                }
                if (mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
                {
                    mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                }
                // An error dialog has no negative button, so this check is skipped for it.
                if (mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null)
                {
                    mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
                }

                dialog = mAlertDialog;
                break;
            }

            case DIALOG_PROVIDER_LIST:
            {
                // Matches the checked item 0 given to setSingleChoiceItems, so mPosition and the
                // shown selection agree before the user taps anything.
                mPosition = 0;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The list is bound straight to mListCursor's email_address column, so
                // StartDefaultAccountSelection must load the cursor before showing this dialog.
                builder.setTitle(R.string.restore_select_default_account)
                       .setSingleChoiceItems(mListCursor, 0, "email_address",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            mPosition = item;
                        }
                       })
                       .setPositiveButton(android.R.string.ok, new
                        	DialogInterface.OnClickListener() {
                        	   	// OK and Skip both continue to the restore screen and close this
                        	   	// activity, so either way the flow moves on.
                        	   	public void onClick(DialogInterface dialog, int whichButton) {
                                RestoreExchangeAccount();
                                dialog.dismiss();
                                finish();
                            }
                        })
                       .setNegativeButton(R.string.skip, new
                                    DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    RestoreExchangeAccount();
                                    dialog.dismiss();
                                    finish();
                                }
                        })
                        .setOnKeyListener(new OnKeyListener() {
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                    KeyEvent event) {
                                // The back key also continues to the restore screen. Returning
                                // false lets the dialog handle the key as well.
                                if (keyCode == KeyEvent.KEYCODE_BACK)
                                {
                                    RestoreExchangeAccount();
                                    dialog.dismiss();
                                    finish();
                                }
                                return false;
                            }
                        });
                mAlertDialog = builder.create();
                mAlertDialog.show();

                if (mAlertDialog.findViewById(android.R.id.message) != null)
                {
                    TextView tv = (TextView) mAlertDialog.findViewById(android.R.id.message);
                    tv.setTextSize(18);
                }
                if (mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
                {
                    mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                }
                if (mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null)
                {
                    mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
                }
                dialog = mAlertDialog;
                break;
            }
        }

        return dialog;
    }

    /**
     * Handles the reply from SncImportAccountsDialogActivity, which is started with request code 1
     * in processData.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult reqCode " + requestCode + " resultCode " + resultCode);

        if (requestCode == 1) {
            switch (resultCode) {
                case 2:
                    // Result 2 is the only path that enables the password field.
                    mPassword.setEnabled(true);
                    int index = data.getIntExtra("ACCOUNT_SELECTED", 0);
                    // mPosition is set before setSelection, so the Spinner's selection callback
                    // sees no change and does not clear the password.
                    mPosition = index;
                    accountList.setSelection(index);
                    Log.v(TAG, "user selected something from list or back key pressed, index ==>"
                            + index);
                    break;

                // Result 3 runs the skip path and result 4 runs the delete-and-add path.
                case 3:
                    onSkipButtonClick();
                    break;
                case 4:
                    onCreateNewAccountButtonClick();
                    break;

                // Any other result only logs, leaving the password disabled and Next unusable.
                default:
                    Log.v(TAG, "Button press, not a valid result returned");
                    break;
            }
        }
    }

    /**
     * Shows the names of the accounts that will be removed and marks the exchange state
     * DELETE_ALL. It then starts TransactionService with RESTORE_DELETE_UEP and opens
     * SncAddAccountActivity, forwarding the authenticator response and show_inbox, before
     * finishing.
     */
    private void onCreateNewAccountButtonClick() {

        /*
         *
         * Delete all the associated accounts and continue
         * with adding a new account.
         *
         */
        String msg = getResources().getString(R.string.snc_delete_other_gogole_account_msg);

        Cursor VM = mAdapter.getAllMasterEndpoints();
        if(VM != null) {

            if(VM.getCount() != 0){
                int nicknameColumn  	= VM.getColumnIndex("provider_display_name");
                int providerColumn 	    = VM.getColumnIndex("provider");

                // Display each deleted account name on a new line
                VM.moveToFirst();
                do {
                    String providerName =  VM.getString(providerColumn);
                    // Rows whose provider column equals the fixed provider name are not listed.
                    // For example, rows (that provider, "A") and (other, "B") append only "B" plus
                    // a newline to the message.
                    if("Google".equals(providerName) == false)
                    {
                        msg= msg + VM.getString(nicknameColumn) + "\n";
                    }
                }while(VM.moveToNext());
            }

            // The master-endpoint cursor is closed even when it has no rows.
            VM.close();
        }

        Toast toast = Toast.makeText(SncImportAccountsActivity.this, msg, Toast.LENGTH_LONG);
        Toast toast1 = Toast.makeText(SncImportAccountsActivity.this, msg, Toast.LENGTH_LONG);
        toast.show();
        toast1.show();
        // The application context is used because this activity finishes a few lines later.
        SncUtils.SetExchangeAccountState(getApplicationContext(), "DELETE_ALL");
        Intent intent = new Intent(SncImportAccountsActivity.this, TransactionService.class);
        intent.putExtra(SERVICE_ACTION, SncActions.RESTORE_DELETE_UEP);
        startService(intent);

        Intent intentAddAccount = new Intent(SncImportAccountsActivity.this,
                SncAddAccountActivity.class);
        intentAddAccount.putExtra("skip_refresh", false);
        intentAddAccount.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
     	   	           		       mAuthenticatorResponse);
        intentAddAccount.putExtra("show_inbox", mShowInbox);
        startActivity(intentAddAccount);
        finish();
    }

    /**
     * Resets the exchange state and tells the service the restore was skipped. It then reports
     * cancellation to the authenticator response, if any, and finishes.
     */
    private void onSkipButtonClick() {

        SncUtils.SetExchangeAccountState(getApplicationContext(), "NOT_RESTORED");
        Log.i(TAG, "skip clicked, send RESTORE_SKIPPED command to service");

        Intent intent = new Intent(SncImportAccountsActivity.this, TransactionService.class);
        intent.putExtra(SERVICE_ACTION, SncActions.RESTORE_SKIPPED);
        startService(intent);
        if (mAuthenticatorResponse != null) {
            mAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "Cancelled");
        }
        finish();
    }

    private void validateNextButton() {

        // A one-character password is enough to enable Next; the field's text is not checked any
        // further.
        int len = mPassword.length();
        if (len > 0) {
            mNextButton.setEnabled(true);
        }
        else {
            mNextButton.setEnabled(false);
        }
    }

    /**
     * When the window regains focus, a kept alert that is no longer showing is shown again. The
     * error dialog's handlers clear mAlertDialog so it is not brought back after the user closes
     * it.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;

        if (hasFocus && null != mAlertDialog && false == mAlertDialog.isShowing()) {
            mAlertDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // In setup mode back does nothing, because super is not called.
        if (mShowInbox) {

             // RESTORE_SKIPPED is sent only outside a 401 retry. The authenticator is told of the
             // cancellation in both cases.
             if (SncRetryStatus.NO_OP == SncAccountPrefs.get401RetryStatus(SncImportAccountsActivity.this)) {
                 Intent intent = new Intent(SncImportAccountsActivity.this, TransactionService.class);
                 intent.putExtra(SERVICE_ACTION, SncActions.RESTORE_SKIPPED);
                 startService(intent);
             }

             if (mAuthenticatorResponse != null) {
                 mAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "Cancelled");
             }

             super.onBackPressed();
        }
    }

    /**
     * Releases what onCreate and the dialogs set up: the receiver, any showing dialogs and the
     * endpoint cursor.
     */
    protected void onDestroy() {

        super.onDestroy();

        if (mReceiver != null)
        {
            unregisterReceiver(mReceiver);
        }

        if (null != mProgressDialog && mProgressDialog.isShowing()) {

            mProgressDialog.dismiss();
        }

        if (mListCursor != null)
        {
            mListCursor.close();
        }

        if (null != mAlertDialog && true == mAlertDialog.isShowing()) {

            mAlertDialog.dismiss();
        }

        if (null != mImportMailIdsDlg && true == mImportMailIdsDlg.isShowing()) {

            mImportMailIdsDlg.dismiss();
        }

    }

    private class SncRespBroadcastReceiver extends BroadcastReceiver {

        /**
         * Only SNC_RESPONSE broadcasts for RESTORE_ACCOUNT or GET_PROFILE change anything. Other
         * command types are logged and ignored.
         */
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            SncActions cmdType = (SncActions)intent.getSerializableExtra(SERVICE_ACTION);
            boolean respStatus = intent.getBooleanExtra("snc_response_status", false);

            // The code is stored before the action is checked, so each broadcast replaces the
            // previous code.
            mErrCode = intent.getIntExtra("snc_error_code", -1);

            if ("com.motorola.hux.sncclient.SNC_RESPONSE".equals(action))
            {
               Log.d(TAG, " GetProfile state " + getProfileState +
                                             " RestoreAccnt state " + restoreAccntState);

                // If a RESTORE_ACCOUNT success arrives while getProfileState is still NONE,
                // nothing more happens here; the later GET_PROFILE reply finishes the flow.
                if (SncActions.RESTORE_ACCOUNT.equals(cmdType)) {
                    /*
                     * Response to the RESTORE_ACCOUNT command triggered from this activity.
                     * On Success, change the state and mark the account as default.
                     * On Fail, dismiss the progress dialog and show error dialog
                     *
                     */
                    if (respStatus == false) {
                        // The progress dialog is dismissed before the error dialog is shown.
                        if (null != mProgressDialog && mProgressDialog.isShowing() == true) {
                            mProgressDialog.dismiss();
                         }

                        /**
                         * TODO: Need to differentiate here on error codes.
                         */
                        restoreAccntState = RESP_STATE.FAILURE;
                        Log.e(TAG, "Received Failure response for RESTORE_ACCOUNT");
                        mErrMsg = intent.getStringExtra("snc_error_message");
                        showDialog(DIALOG_RESTORE_ERROR);
                        // Re-enables Next when the password is still present, since the click
                        // disabled it.
                        validateNextButton();
                     }
                     else {
                         Log.v(TAG, "Received success response for RESTORE_ACCOUNT");
                        if (mAuthenticatorResponse != null) {
                            mAuthenticatorResponse.onResult(null);
                        }
                        // Recorded so a later GET_PROFILE failure can still open the restore
                        // screen.
                        restoreAccntState = RESP_STATE.SUCCESS;

                        /*
                         * Mark the restored account as the default account.
                         */
                        setDefaultAccount();


                        /*
                         * GetProfile state is FAIL and the account restore is success:
                         * dismiss the dialog and show the default account selection.
                         */
                        if (getProfileState == RESP_STATE.FAILURE) {
                            Log.e(TAG, "GET_PROFILE failed, RESTORE ACCOUNT success");
                            Log.e(TAG, " dismiss dialog and start deafult account selection");
                            if (mShowRestoreScreen) {
                                StartDefaultAccountSelection();
                            }
                            else {
                                finish();
                            }
                         }
                     }
                  }
                  else if (SncActions.GET_PROFILE.equals(cmdType)) {
                      // After a GET_PROFILE success the activity finishes whatever the restore
                      // state is. The restore screen opens first only when mShowRestoreScreen is
                      // true.
                      if (respStatus) {
                          Log.i(TAG, "Received Success response for GET_PROFILE");
                          getProfileState = RESP_STATE.SUCCESS;

                          /*
                           * On Success response for GET_PROFILE, start the restore
                           * activity when the restore screen is to be shown.
                           */
                          if (mShowRestoreScreen) {
                              RestoreExchangeAccount();
                          }
                          finish();
                       }
                      else {
                          /*
                           * GET_PROFILE failed: keep the error message and record the state.
                           *
                           */
                          mErrMsg = intent.getStringExtra("snc_error_message");
                          // Recorded so a RESTORE_ACCOUNT success arriving later goes to the
                          // default-account dialog.
                          getProfileState = RESP_STATE.FAILURE;
                          Log.e(TAG, "Received Failure response for GET_PROFILE " + mErrMsg);

                          /*
                           *  GET_PROFILE fails,
                           *  RESTORE_ACCOUNT success,
                           *  To start restore exchange activity
                           */
                          if (restoreAccntState == RESP_STATE.SUCCESS && mShowRestoreScreen) {
                              RestoreExchangeAccount();
                          }

                          finish();
                       }
                   }
            }
        }
    }

    /**
     * Replaces mListCursor with fresh endpoint rows so the provider-list dialog shows the current
     * data. It finishes when no rows remain; otherwise it dismisses the progress dialog and shows
     * the selection dialog.
     */
    public void StartDefaultAccountSelection() {

        /*
         * Reload the user endpoints and manage the new cursor.
         */
        stopManagingCursor(mListCursor);
        mListCursor.close();
        mListCursor = mAdapter.getAllUserEndpoints();

        // Handling null cursor
        if ((mListCursor == null) || (mListCursor.getCount() == 0)) {
            finish();
        }
        else {
            mListCursor.moveToFirst();
            startManagingCursor(mListCursor);
            // The progress dialog is dismissed only when rows exist, just before the selection
            // dialog appears.
            if (null != mProgressDialog && mProgressDialog.isShowing() == true) {
                mProgressDialog.dismiss();
             }


             /*
              * Show the dialog to select the default account
              *
              */
             showDialog(DIALOG_PROVIDER_LIST);
          }
    }
}
