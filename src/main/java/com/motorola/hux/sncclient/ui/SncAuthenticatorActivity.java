/*
 * Shows a progress dialog that cannot be cancelled while it decides how an account should be
 * added. When processData runs, it either sends the user straight to SncAddAccountActivity (a
 * token is already stored and master endpoints exist) or asks TransactionService for GET_PROVIDERS
 * and waits. The reply comes back as an SNC_RESPONSE broadcast to the inner receiver. That
 * receiver opens SncImportAccountsActivity when user endpoints exist and SncAddAccountActivity
 * otherwise, and a 120-second Runnable on mHandler takes the add-account path if no reply arrives.
 * Every route ends in startAccountAddition, and the package-level listener classes reach into the
 * non-private fields to cancel, time out or retry.
 */
package com.motorola.hux.sncclient.ui;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.hux.sncclient.R;
import com.motorola.hux.sncclient.services.TransactionService;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;
import com.motorola.hux.sncclient.utils.SncActions;
import com.motorola.hux.sncclient.utils.SncUtils;

public class SncAuthenticatorActivity extends SncBasicActivity {

    /**
     * Comes from the launching intent and may be null. It is passed on to every next activity, or
     * told ERROR_CODE_CANCELED when the user skips or cancels.
     */
    AccountAuthenticatorResponse mAuthenticatorResponse = null;
    private ProgressDialog mProgressDialog = null;
    private SncRespBroadcastReceiver mReceiver = null;
    /**
     * Built while the activity is constructed on the main thread, so the timeout Runnable also
     * runs there and may touch the dialog.
     */
    Handler mHandler = new Handler();
    /**
     * Stays null until processData takes the request branch. SncRetryClickListener reposts this
     * same instance for each retry.
     */
    Runnable mDismisDialogHandler = null;
    /**
     * Reshown by onWindowFocusChanged whenever it exists but is hidden. The listener classes set
     * it to null after dismissing it, so it is not shown again.
     */
    AlertDialog mAlertDialog = null;
    private boolean mHasFocus = false;
    /**
     * Defaults to true when the extra is absent. It is forwarded to each next activity and, when
     * false, enables the options menu.
     */
    private boolean mShowInbox;
     /**
      * Counts GET_PROVIDERS requests: processData sets it to 1 and each retry adds one.
      */
     int mAttempts = 0;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.mAuthenticatorResponse =
                getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        mShowInbox = getIntent().getBooleanExtra("show_inbox", true);
        initUi();
        SncAccountPrefs.init(this);// initialize shared prefs
    }

    /**
     * Initializes the UI
     */
    private void initUi() {
        // requestWindowFeature must run before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_snc);
        // 10 is the only id onCreateDialog builds. The framework creates the dialog on the first
        // call and reuses it on later showDialog(10) calls, such as a retry.
        showDialog(10);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mShowInbox) { // Not a launcher icon click scenario
            getMenuInflater().inflate(R.menu.authenticator, menu);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
        case 10:

            mProgressDialog = new ProgressDialog(this);
            // The title and the skip button appear only when the 401 retry status is NO_OP, so the
            // user cannot skip while a 401 retry is pending.
            if(SncAccountPrefs.SncRetryStatus.NO_OP == SncAccountPrefs.get401RetryStatus(this)){
                mProgressDialog.setTitle(R.string.app_name);
            }
            mProgressDialog.setMessage(getString(R.string.pd_message1));
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            if (SncAccountPrefs.SncRetryStatus.NO_OP == SncAccountPrefs.get401RetryStatus(this)) {
                // The positive button acts as skip. It marks the Exchange account NOT_RESTORED,
                // tells the service RESTORE_SKIPPED, reports cancellation and finishes without
                // going to any add-account screen.
                mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getText(R.string.pd_button_message),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                SncUtils.SetExchangeAccountState(getApplicationContext(),
                                        "NOT_RESTORED");
                                Log.i("SncAuthenticator",
                                       "skip clicked, send RESTORE_SKIPPED command to service");
                                Intent transactionServiceIntent = new Intent(
                                        SncAuthenticatorActivity.this,
                                        TransactionService.class);
                                transactionServiceIntent.putExtra(
                                        "snc_action",
                                        SncActions.RESTORE_SKIPPED);
                                startService(transactionServiceIntent);

                                // The null check covers launches that arrived without an
                                // authenticator response.
                                if (mAuthenticatorResponse != null) {
                                    mAuthenticatorResponse
                                            .onError(
                                                    AccountManager.ERROR_CODE_CANCELED,
                                                    "Cancelled");
                                }
                                dialog.dismiss();
                                finish();
                            }
                        });
            }

            // Only the search key is swallowed; back is already blocked by setCancelable(false).
            mProgressDialog.setOnKeyListener(new SncSearchKeyListener());

            // The dialog is shown before the view lookups because its message view and button are
            // only created when it is first shown.
            mProgressDialog.show();
            // To increase the font size of the dialog window.
            if (mProgressDialog.findViewById(android.R.id.message) != null) {
                TextView txt = ((TextView) mProgressDialog
                        .findViewById(android.R.id.message));
                txt.setTextSize(18);
            }
            // This is null in the 401 retry case, where no skip button was added, so the check
            // avoids resizing a missing button.
            if (mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                Button btn = mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setTextSize(18);
            }
            return mProgressDialog;
        default:
            break;
        }

        // Any id other than 10 gets no dialog.
        return null;
    }

    @Override
    public void processData() {
        // A value of -1 marks a null cursor, and the > 0 test below treats it the same as an empty
        // table.
        int countIdex = -1;
        Cursor cursor = mAdapter.getAllMasterEndpoints();
        if (null != cursor) {
            countIdex = cursor.getCount();
            cursor.close();
        }
        // This is the fast path. It skips the provider request and passes skip_refresh true, but
        // only when both the stored state and a non-empty master endpoint table agree.
        if (SncAccountPrefs.getState(SncAuthenticatorActivity.this)
                == SncAccountPrefs.SncStates.TOKEN_RECEIVED &&  countIdex > 0  ) {
            Log.i("SncAuthenticator",
                    "Master End Points Available, Starting SncAddAccountActivity");

            Intent addAccIntent = new Intent(SncAuthenticatorActivity.this,
                    SncAddAccountActivity.class);
            addAccIntent.putExtra("skip_refresh", true);
            addAccIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                    mAuthenticatorResponse);
            addAccIntent.putExtra("show_inbox", mShowInbox);
            startAccountAddition(addAccIntent);

            // onDestroy would also dismiss it; this just closes it straight after the next screen
            // is launched.
            if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
                mProgressDialog.dismiss();
            }
        } else {
            /*
             * Register SncRespBroadcastReceiver which receives response for
             * VERIFY_DEVICE
             */
            mReceiver = new SncRespBroadcastReceiver();
            // The receiver is registered before the request is sent, so a quick reply is not
            // missed. Only senders holding the SNC_RESPONSE permission can deliver to it.
            IntentFilter filter = new IntentFilter("com.motorola.hux.sncclient.SNC_RESPONSE");
            registerReceiver(mReceiver, filter,
                    "com.motorola.hux.sncclient.permission.SNC_RESPONSE", null);

            /*
             * Register handler to dismiss the dialog in case of timeout (120
             * seconds).
             */
            mDismisDialogHandler = new Runnable() {

                @Override
                public void run() {

                    Log.i("SncAuthenticator", "Dismissing progress dialog due to timeout");

                    if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
                        mProgressDialog.dismiss();
                        // No end points available for timeout condition, add
                        // only other account
                    }

                    Log.i("SncAuthenticator",
                            "Starting SncAddAccountActivity for only"
                            + " Other Account due to TIMEOUT");

                    // The timeout path is the only one that also sends REQ_TIMEOUT to the service.
                    // It goes to SncAddAccountActivity with skip_refresh false, as the failure
                    // path does.
                    Intent addAccIntent = new Intent(getApplicationContext(),
                            SncAddAccountActivity.class);
                    addAccIntent.putExtra("skip_refresh", false);
                    addAccIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                            mAuthenticatorResponse);
                    addAccIntent.putExtra("show_inbox", mShowInbox);
                    startTransactionService(SncActions.REQ_TIMEOUT);
                    startAccountAddition(addAccIntent);
                }
            };

            /* Set Timeout value to postDelay */
            mHandler.postDelayed(mDismisDialogHandler, 120000); // 2minutes

            Log.i("SncAuthenticator", "Starting the service for GET_PROVIDERS");
            // The counter is bumped before the send, so after the first request it reads 1.
            mAttempts++;
            startTransactionService(SncActions.GET_PROVIDERS);
        }
    }

    /**
     * Every exit toward the next screen goes through here. This activity finishes with
     * RESULT_CANCELED because the authenticator response has already been put into the next
     * intent.
     */
    private void startAccountAddition(Intent addAccIntent) {
        startActivity(addAccIntent);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Package-private so the listener classes can send actions. The action travels as the
     * serializable snc_action extra, which the receiver casts back.
     */
    final void startTransactionService(SncActions action) {
        Intent transactionServiceIntent = new Intent(SncAuthenticatorActivity.this,
                TransactionService.class);
        transactionServiceIntent.putExtra("snc_action", action);
        startService(transactionServiceIntent);
    }

    @Override
    public void onWindowFocusChanged(boolean isWindowInFocus) {
        super.onWindowFocusChanged(isWindowInFocus);
        mHasFocus = isWindowInFocus;
        // Each time the window regains focus, an alert that still exists but is hidden is shown
        // again.
        if (mHasFocus) {
            if ((mAlertDialog != null) && !mAlertDialog.isShowing()) {
                mAlertDialog.show();
            }
        }
    }

    /**
     * A broadcast receiver to receive the response from SNC service.
     */
    private class SncRespBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Missing extras give a null action, status false and error code -1, so a reply
            // without status counts as a failure.
            SncActions sncaction = (SncActions) intent
                    .getSerializableExtra("snc_action");
            boolean status = intent.getBooleanExtra("snc_response_status", false);
            int errCode = intent.getIntExtra("snc_error_code", -1);

            // Only GET_PROVIDERS replies are acted on. Any other action leaves the dialog and the
            // pending timeout in place.
            if ("com.motorola.hux.sncclient.SNC_RESPONSE".equals(action)) {
                Log.i("SncAuthenticator", "Received SNC response");
                // resp processing

                if (SncActions.GET_PROVIDERS.equals(sncaction)) {
                    // SNC is success or failure
                    if (status) {
                        Log.i("SncAuthenticator",
                                "Received verify device Success response from SNC");
                        // The timeout is removed first so it cannot open a second add-account
                        // screen after this one.
                        mHandler.removeCallbacks(mDismisDialogHandler);
                        handleSncVerifyDeviceResponse();
                    } else {
                        Log.e("SncAuthenticator", "SNC response is failure for VERIFY_DEVICE");
                        mHandler.removeCallbacks(mDismisDialogHandler);
                        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
                            mProgressDialog.dismiss();
                        }
                        // No end points available for Failure Response add only
                        // other account
                        String errStr = intent
                                .getStringExtra("snc_error_message");
                        Log.i("SncAuthenticator",
                                "Starting SncAddAccountActivity for only Other Account");
                        // A failure takes the same route as the timeout, except that REQ_TIMEOUT
                        // is not sent to the service.
                        Intent addAccIntent = new Intent(getApplicationContext(),
                                SncAddAccountActivity.class);
                        addAccIntent.putExtra("skip_refresh", false);
                        addAccIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                                mAuthenticatorResponse);
                        addAccIntent.putExtra("show_inbox", mShowInbox);
                        startAccountAddition(addAccIntent);
                    }
                }
            }
        }
    }

    /**
     * Chooses the next screen from the adapter's user endpoint count. For example, 3 endpoints
     * open the import screen, while 0 or a null cursor opens SncAddAccountActivity with
     * skip_refresh false.
     */
    private void handleSncVerifyDeviceResponse() {
        // check if snc returned some end points.
        int countIndex = 0;
        Intent addAccIntent = null;

        Cursor cursor = mAdapter.getAllUserEndpoints();
        if (null != cursor) {
            countIndex = cursor.getCount();
            cursor.close();
        }

        /* User end points available: offer them for import */
        if (countIndex > 0) {
            Log.i("SncAuthenticator", "Starting SncImportAccountsActivity");
            addAccIntent = new Intent(SncAuthenticatorActivity.this,
                    SncImportAccountsActivity.class);
        } else {
            Log.i("SncAuthenticator", "Starting SncAddAccountActivity");
            addAccIntent = new Intent(SncAuthenticatorActivity.this,
                    SncAddAccountActivity.class);
            addAccIntent.putExtra("skip_refresh", false);
        }
        addAccIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                mAuthenticatorResponse);
        addAccIntent.putExtra("show_inbox", mShowInbox);
        startAccountAddition(addAccIntent);

        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
        }

    }

    @Override
    public void onBackPressed() {
        // do nothing. disable the back button key press event.
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mReceiver is only set where it is also registered, so this unregisters exactly what
        // processData registered.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        // Removing the callback keeps the timeout from launching an activity after this one is
        // gone.
        if (mDismisDialogHandler != null) {
            mHandler.removeCallbacks(mDismisDialogHandler);
        }
        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
        }

        if ((mAlertDialog != null) && (mAlertDialog.isShowing())) {
            mAlertDialog.dismiss();
        }
    }
}
