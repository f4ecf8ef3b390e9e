/*
 * Deletes the server-side user endpoint behind one email account and reports the outcome to the
 * caller. onCreate checks the account id from the launching intent and registers a receiver for
 * SNC_RESPONSE broadcasts; processData, an override from the base class, looks up the endpoint id
 * and postAccountDeleteRequest sends a DELETE_ACCOUNT request to TransactionService behind a
 * blocking spinner. Each response broadcast is replayed on the UI thread, which dismisses the
 * spinner and then either toasts success and finishes, or shows an error dialog. Any dialog built
 * while the window lacks focus is kept and shown when focus returns.
 */
package com.motorola.hux.sncclient.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.hux.sncclient.R;
import com.motorola.hux.sncclient.protocol.UserEndpoint;
import com.motorola.hux.sncclient.services.TransactionService;
import com.motorola.hux.sncclient.utils.EmailAccount;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;
import com.motorola.hux.sncclient.utils.SncActions;
import com.motorola.hux.sncclient.utils.SncCheckinStats;
import com.motorola.hux.sncclient.utils.SncUtils;

public class SncDeleteAccountActivity extends SncBasicActivity {

    private static final String TAG = "SncDeleteAccount";
    /**
     * Created for each request and set to null once a DELETE_ACCOUNT response dismisses it.
     */
    private ProgressDialog mProgressSpinner;
    /**
     * Stays null when onCreate finishes early, which is how onDestroy knows not to unregister.
     */
    private SncRespBroadcastReceiver mReceiver = null;
    private String mUserEndpointId;
    private String mProvider;
    private Cursor mCursor;
    /**
     * Holds -1 when the launching intent carried no account id.
     */
    private long mAccountId;
    /**
     * The error dialog that is pending or on screen; cleared when the user dismisses it with OK or
     * cancels it.
     */
    private AlertDialog mAlertDialog;
    /**
     * Tracks window focus so showDeleteEndpointError can hold a dialog back until the window is
     * focused.
     */
    private boolean mHasFocus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        // The -1 default marks a missing extra; the activity finishes before a receiver exists, so
        // mReceiver stays null.
        mAccountId = intent.getLongExtra("accountId", -1);
        Log.d(TAG, "Account id to delete is " + mAccountId);
        if (mAccountId == -1) {
            finish();
            return;
        }
        // Finishes if no account matches the id, so a stale id never reaches processData.
        EmailAccount account = EmailAccount.getAccount(getApplicationContext(), mAccountId);
        if (null == account) {
            finish();
            return;
        }
        mReceiver = new SncRespBroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.motorola.hux.sncclient.SNC_RESPONSE");
        // With a broadcaster permission, only senders holding that permission can deliver
        // responses to this receiver.
        registerReceiver(mReceiver, filter,
                "com.motorola.hux.sncclient.permission.SNC_RESPONSE", null);

    }

    @Override
    public void processData() {
        // Saved here because the success path logs the provider to the check-in stats.
        mProvider = SncUtils.getProvider(this, mAccountId);
        mCursor = mAdapter.getUserEndpointDetails(mAccountId);
        // An empty cursor or a failed moveToFirst both end the activity; the cursor is closed on
        // this path and on the success path.
        if (mCursor == null || mCursor.getCount() == 0 || !mCursor.moveToFirst()) {
            /*
             * We don't find user endpoint for given account id. Just Finish
             */
            if (mCursor != null) {
                mCursor.close();
            }
            finish();
            return;
        }
        final int userEndPointIdCol = mCursor.getColumnIndex("account_id");
        // The endpoint id comes from the first row's "account_id" column and is the only value the
        // delete request carries.
        mUserEndpointId = mCursor.getString(userEndPointIdCol);
        mCursor.close();
        postAccountDeleteRequest();
    }

    private void postAccountDeleteRequest() {
        UserEndpoint req = new UserEndpoint();
        req.mUserEndpointId = mUserEndpointId;
        Intent intent = new Intent(this, TransactionService.class);
        // The response is matched by this same action extra, which the result runnable reads back
        // from the broadcast.
        intent.putExtra("snc_action", SncActions.DELETE_ACCOUNT);
        intent.putExtra("snc_request", req);
        startService(intent);
        mProgressSpinner = new ProgressDialog(this);
        mProgressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressSpinner.setIndeterminate(true);
        // Not cancelable, and the key listener consumes the search key, so the spinner stays until
        // a DELETE_ACCOUNT response dismisses it.
        mProgressSpinner.setCancelable(false);
        mProgressSpinner.setMessage(getResources().getString(R.string.delete_account));
        mProgressSpinner.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH)
                    return true;
                return false;
            }
        });
        mProgressSpinner.show();
        // The message view can only be looked up once show() has built the dialog's layout, so the
        // text is resized after showing it.
        if (mProgressSpinner.findViewById(android.R.id.message) != null) {
            ((TextView)mProgressSpinner.findViewById(android.R.id.message)).setTextSize(18);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
        // Shows an error dialog that was created while the window had no focus.
        if(mHasFocus && mAlertDialog != null && !mAlertDialog.isShowing()) {
            mAlertDialog.show();
        }

    }

        /**
         * Picks the message by error code: for example 1000 maps to service_unavailable, while an
         * unknown code such as -1 uses the server message, or delete_endpoint_failed if that is
         * null. A pending 401 retry status overrides every message with error_401_retry_msg.
         */
        private void showDeleteEndpointError(int errorCode, String message) {
            AlertDialog.Builder bldDlg = new AlertDialog.Builder(this);
            bldDlg.setIcon(android.R.drawable.ic_dialog_alert);
            bldDlg.setTitle(android.R.string.dialog_alert_title);
            bldDlg.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dlg, int which) {
                    dlg.dismiss();
                    mAlertDialog = null;
                    // With a 401 retry pending, OK opens the authenticator before finishing;
                    // cancelling skips it.
                    if (SncAccountPrefs.SncRetryStatus.NO_OP != SncAccountPrefs.get401RetryStatus(SncDeleteAccountActivity.this)) {
                        startActivity(SncUtils.getAuthenticatorIntent(SncDeleteAccountActivity.this));
                    }
                    finish();
                }
            });
            // Back (cancel) closes the dialog and finishes without starting the authenticator.
            bldDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    mAlertDialog = null;
                    finish();
                }
            });
            bldDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH)
                        return true;
                    return false;
                }
            });
            switch (errorCode) {
                case 401:
                    bldDlg.setMessage(R.string.unauthorized);
                    break;
                case 503:
                case 1000:
                    bldDlg.setMessage(R.string.service_unavailable);
                    break;
                case 1001:
                    bldDlg.setMessage(R.string.nodata_conn_msg);
                    break;
                case 1002:
                    bldDlg.setMessage(R.string.no_data_conn_no_pin);
                    break;
                default:
                    if(message != null){
                        bldDlg.setMessage(message);
                    } else {
                        bldDlg.setMessage(R.string.delete_endpoint_failed);
                    }
            }
            /*
             * Check if retry flag is set from 401 Authentication error.
             */
            if (SncAccountPrefs.SncRetryStatus.NO_OP != SncAccountPrefs.get401RetryStatus(this)) {
                bldDlg.setMessage(R.string.error_401_retry_msg);
            }
            // Dismisses any earlier dialog still showing so only one error dialog is on screen.
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
            mAlertDialog = bldDlg.create();
            // Without focus the dialog is only stored; onWindowFocusChanged shows it later.
            if (mHasFocus && mAlertDialog != null) {
                mAlertDialog.show();
                if (mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                    mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                }
                if (mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                    mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                }
            }
        }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mReceiver) {
            this.unregisterReceiver(mReceiver);
        }
        // Dialogs still showing are dismissed so they do not outlive the destroyed activity's
        // window.
        if (mProgressSpinner != null && mProgressSpinner.isShowing()) {
            mProgressSpinner.dismiss();
        }
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    private class SncRespBroadcastReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Hands every broadcast to the runnable; runOnUiThread ensures the dialogs and
                // spinner are touched on the UI thread.
                runOnUiThread(new SncDeleteResultRunnable(intent));
            }
    }

    /**
     * Turns one response broadcast into UI feedback and the activity result.
     */
    public class SncDeleteResultRunnable implements Runnable {

        Intent mDeleteStatus;

        public SncDeleteResultRunnable(Intent status){
            mDeleteStatus = status;
        }

        @Override
        public void run() {
            int resultCode = Activity.RESULT_CANCELED;
            Intent intent;
            String action = mDeleteStatus.getAction();
            SncActions txn = (SncActions)mDeleteStatus.getSerializableExtra("snc_action");
            // Success needs both the DELETE_ACCOUNT action and a true status; a missing status
            // extra counts as failure.
            boolean status = SncActions.DELETE_ACCOUNT.equals(txn)
                    && mDeleteStatus.getBooleanExtra("snc_response_status", false);
            // A missing code reads as -1, which falls to the default branch of the error dialog's
            // switch.
            int errorCode = mDeleteStatus.getIntExtra("snc_error_code", -1);
            String errorMessage = mDeleteStatus.getStringExtra("snc_error_message");

            // Only DELETE_ACCOUNT responses on SNC_RESPONSE change the UI, but every response
            // still sets the result below.
            if ("com.motorola.hux.sncclient.SNC_RESPONSE".equals(action)) {
                if (SncActions.DELETE_ACCOUNT.equals(txn)) {
                    if (null != mProgressSpinner && mProgressSpinner.isShowing()) {
                        mProgressSpinner.dismiss();
                        mProgressSpinner = null;
                    }
                    if (status) {
                        Log.i(TAG, "Received success for DELETE_ACCOUNT");
                        Toast toast = Toast.makeText(SncDeleteAccountActivity.this,
                                R.string.account_deleted, Toast.LENGTH_LONG);
                        toast.show();
                        SncCheckinStats.getInstance(SncDeleteAccountActivity.this).logAccountsSetup(mProvider, "DELETE");
                    } else {
                        Log.e(TAG, "Received Failure for DELETE_ACCOUNT");
                        showDeleteEndpointError(errorCode, errorMessage);
                    }
                }
            }
            // Any failure or other transaction leaves RESULT_CANCELED, replacing a result set by
            // an earlier response.
            if (status) {
                resultCode = Activity.RESULT_OK;
            }

            intent = new Intent();
            intent.putExtra("accountId", mAccountId);
            // The response's account id array is forwarded only when present; accountId is always
            // included.
            final long[] accountIds = mDeleteStatus.getLongArrayExtra("accountIds");
            if (null != accountIds) {
                intent.putExtra("accountIds", accountIds);
            }

            setResult(resultCode, intent);
            // On failure the activity stays open, and it finishes once the error dialog is
            // dismissed or cancelled.
            if (status) {
                finish();
            }
        }
    }
}
