/*
 * Walks the user through restoring at most three Exchange accounts, one at a time, from profiles
 * stored in a local table. processData reads the profiles on a background thread. Its result
 * handler skips entries whose address ends with the invalid-email suffix and then shows the first
 * usable one, or finishes. Restore fills the shared SetupData with the current profile and the
 * typed password and opens the Exchange incoming-settings screen. Flags set by the receiver then
 * make onResume advance mCurrentIndex. Skip sends a delete-profile request for the current entry
 * and advances the same index. The overridden finish marks the restore done, clears the stored
 * profiles and opens the restore-account screen.
 */
package com.motorola.hux.sncclient.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.email.activity.setup.AccountSetupExchange;
import com.android.email.activity.setup.SetupData;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.HostAuth;
import com.motorola.hux.sncclient.R;
import com.motorola.hux.sncclient.services.TransactionService;
import com.motorola.hux.sncclient.utils.SncActions;
import com.motorola.hux.sncclient.utils.SncUtils;

import java.util.ArrayList;

public class SncRestoreExchangeAccounts extends SncBasicActivity {
    private static final String TAG = "SncRestoreExchangeAccounts";

    /**
     * Dialog ids passed to showDialog and handled in onCreateDialog; the progress dialog covers
     * the background profile read.
     */
    private static final int PROGRESS_EXCHG_INFO = 12;
    private static final int CONFIRM_SKIP = 10;
    private static final int CONFIRM_ABORT = 11;

    /**
     * Registered in onCreate and unregistered in onDestroy; its only job is to set the two flags
     * declared at the end of this field list.
     */
    private ExchngAccntCreateBroadcastReceiver mReceiver = null;
    private Button mSkipButton = null;
    private Button mRestoreButton = null;
    private EditText mPassword = null;
    private CheckBox checkBox = null;
    private AlertDialog mAlertDialog = null;
    /**
     * Position in mExchngProfTableInfo of the account on screen. Only positions below 3 and below
     * the list size are ever shown; reaching either bound ends the flow through finish.
     */
    private int mCurrentIndex = 0;
    private boolean mHasFocus = false;
    AlertDialog.Builder builder = null;
    private TextView mTxtViewMsg = null;
    private TextView mTxtViewAccountName = null;
    /**
     * Filled on a background thread by readExchangeProfiles and read on the UI thread only after
     * onPostExecute. It stays null when the read returns false, and the flow then finishes.
     */
    private ArrayList<ExchangeProfileTableInfo> mExchngProfTableInfo = null;
    private ExchangeProfileTableInfo mExchngProfile = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Raised around the delete request and UI advance in the skip confirmation; a confirm handled
     * while it is set does nothing.
     */
    private boolean mSkipInProgress = false;
    /**
     * Read from the "show_inbox" extra, default true. False shows the setup progress text, setup
     * title, icon and options menu. True lets Back show the abort confirmation.
     */
    private boolean mShowInbox = false;
    private TextView mTxtView_SetupProgress = null;
    private long mAccountId = -1;
    /**
     * Both flags are set by the receiver when the setup screen reports an outcome, and consumed in
     * onResume. Restore clears them before launching, so only a report sent after that launch
     * advances the index.
     */
    private boolean mBrdCastExchgAccnt = false;
    private boolean mExchgAccntDone = false;

    /**
     * Internal class to Store Exchange accounts information.
     */
    private class ExchangeProfileTableInfo {
        /**
         * Each field holds one cursor column, 1 through 7 in this order. password is never read
         * from the table; the Restore click fills it from the field.
         */
        private String exchange_order = null;
        private String server_address = null;
        private String server_port = null;
        private String login = null;
        private String domain = null;
        private String displayName = null;
        private String emailAddress = null;
        private String password = null;

    }

    /**
     * Restore starts disabled. The progress dialog shown here stays up until the profile read
     * completes, and the receiver stays registered until onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mShowInbox = getIntent().getBooleanExtra("show_inbox", true);
        mAccountId = getIntent().getLongExtra("accountId", -1);

        setContentView(R.layout.snc_restore_exchange_accounts);
        mSkipButton = (Button) findViewById(R.id.btn_skip);
        mRestoreButton = (Button) findViewById(R.id.btn_restore);
        mRestoreButton.setEnabled(false);
        mTxtViewMsg = (TextView) findViewById(R.id.txtView_msg);
        mTxtViewAccountName = (TextView) findViewById(R.id.txtView_accountName);
        mPassword = (EditText) findViewById(R.id.field_password);
        checkBox = ((CheckBox) findViewById(R.id.cb_password_show));
        mTxtView_SetupProgress = (TextView) findViewById(R.id.setupprogress);
        // onRestoreInstanceState runs after onCreate, so on recreation the saved index replaces
        // this 0.
        mCurrentIndex = 0;

        // False means the screen is part of device setup, so the setup progress text, title and
        // icon are shown.
        if (mShowInbox != true) {
            mTxtView_SetupProgress.setVisibility(View.VISIBLE);
            setTitle(R.string.account_setup_names);
            if (getActionBar() != null) {
                getActionBar().setIcon(R.drawable.ic_menu_activate_email);
            }
        } else {
            mTxtView_SetupProgress.setVisibility(View.GONE);
        }

        // Every edit re-checks the Restore button, including the setText("") used after each
        // account, so clearing the field also disables Restore.
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                validateNextButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        mSkipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i(TAG, "skip clicked ");
                // Built anew for each click, so its message names the account shown now.
                removeDialog(CONFIRM_SKIP);
                showDialog(CONFIRM_SKIP);
            }

        });

        mRestoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Disabled at once so a second tap cannot launch the setup flow twice while the
                // first is starting.
                mRestoreButton.setEnabled(false);
                mBrdCastExchgAccnt = false;
                mExchgAccntDone = false;
                // The typed password is stored on the current profile, then passed with that
                // profile's saved fields to launchExchangeFlow.
                mExchngProfTableInfo.get(mCurrentIndex).password = mPassword.getText().toString();

                launchExchangeFlow(mExchngProfTableInfo.get(mCurrentIndex).server_address,
                        mExchngProfTableInfo.get(mCurrentIndex).emailAddress,
                        mExchngProfTableInfo.get(mCurrentIndex).displayName,
                        mExchngProfTableInfo.get(mCurrentIndex).domain,
                        mExchngProfTableInfo.get(mCurrentIndex).login,
                        mExchngProfTableInfo.get(mCurrentIndex).password);
            }
        });

        checkBox.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Changing the input type can move the cursor, so its position is read first and
                // put back afterwards.
                int curPos = mPassword.getSelectionStart();
                if (checkBox.isChecked()) {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                mPassword.setSelection(curPos);
            }

        });

        // Dismissed by onPostExecute once an account is shown, or by finish.
        showDialog(PROGRESS_EXCHG_INFO);

        // Registering an broadcast receiver to receive the calls from exchange
        // activity screen.
        mReceiver = new ExchngAccntCreateBroadcastReceiver();
        // Registered for the whole life of the activity, not just while resumed, so a report sent
        // while the setup screen is in front is still recorded for the next onResume.
        IntentFilter intentFilter = new IntentFilter("restoredone");
        intentFilter.addAction("com.motorola.blur.setup.ACCOUNT_ADD");
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu exists only in setup mode; in inbox mode the menu is left empty.
        if (!mShowInbox) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.snc_accounts_option_menu, menu);
        }
        return true;
    }

    /**
     * Runs on every resume, including the first after onCreate, but acts only when the receiver
     * has flagged an outcome from the setup screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume, mExchgAccntDone " + mExchgAccntDone);

        // Once, the control receive from the exchange set up activity screen.
        if (mExchgAccntDone || mBrdCastExchgAccnt) {
            // Each report moves the flow on once; a later resume without one stays put.
            mExchgAccntDone = false;
            mBrdCastExchgAccnt = false;
            // Example: entries [a, b, c] where b has the invalid suffix and the index is 0. The
            // increment gives 1, CheckForValidEmail moves it to 2, and c is shown. If the index
            // reaches 3 or the list size, finish runs instead.
            mCurrentIndex++;

            CheckForValidEmail();

            if ((mCurrentIndex < 3) && (mCurrentIndex < mExchngProfTableInfo.size())) {
                mTxtViewMsg.setText(Html.fromHtml(String.format(getResources().getString(
                        R.string.setup_exchange_accnts_txt, mExchngProfTableInfo
                                .get(mCurrentIndex).emailAddress)).toString()));
                mTxtViewAccountName.setText(mExchngProfTableInfo.get(mCurrentIndex).emailAddress);
                mPassword.setText(""); // Clearing the password to
                // disable the restore button.
                mPassword.setHint(R.string.snc_enter_your_password);
            } else {
                // Finish the SncRestoreExchangeAccounts screen.
                finish();
            }
        }
    }

    /**
     * Moves mCurrentIndex forward past consecutive entries whose address ends with the invalid
     * suffix. It stops at the first real address, at 3, or at the end of the list. Callers then
     * test the same two bounds to choose between showing an account and finishing. Example: with
     * entries 0 and 1 both invalid, index 0 becomes 2.
     */
    private void CheckForValidEmail() {
        Log.d(TAG, " before Loop currentIndex " + mCurrentIndex);
        // Both bounds are checked before get(), so the loop never reads past the list.
        while ((mCurrentIndex < 3) && (mCurrentIndex < mExchngProfTableInfo.size())
                && (mExchngProfTableInfo.get(mCurrentIndex).emailAddress
                    .endsWith("InvalidEmail@invaliddomain.invalid"))) {
            mCurrentIndex++;
        }
        Log.d(TAG, " after Loop currentIndex " + mCurrentIndex);
    }

    /**
     * The read runs off the UI thread; the list is used on the UI thread only from onPostExecute
     * onward.
     */
    @Override
    public void processData() {
        RestoreExchange restoreExchange = new RestoreExchange();
        restoreExchange.execute();
    }

    /**
     * Reads profiles in doInBackground. onPostExecute then shows the first usable account and
     * closes the progress dialog, or finishes when nothing was read or no usable entry lies in the
     * first three.
     */
    class RestoreExchange extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... arg0) {
            return readExchangeProfiles();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // False covers three cases: the state is already RESTORE_DONE, the cursor is null, or
            // the table is empty.
            if (result) {
                CheckForValidEmail();

                if ((mCurrentIndex < 3) && (mCurrentIndex < mExchngProfTableInfo.size())) {
                    mTxtViewMsg.setText(Html.fromHtml(String.format(getResources().getString(
                            R.string.setup_exchange_accnts_txt, mExchngProfTableInfo
                                    .get(mCurrentIndex).emailAddress)).toString()));
                    mTxtViewAccountName.setText(mExchngProfTableInfo.get(mCurrentIndex).emailAddress);
                    // The progress dialog is closed here only when an account is shown; on the
                    // finishing paths finish closes it.
                    if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                } else {
                    // We have completed all 3 of the possible exchanges for
                    // restore. Go to restore done screen.
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * This is to initialize the exchange profile data
     */
    private boolean readExchangeProfiles() {
        // Builds mExchngProfTableInfo from every row of the exchange profile table and returns
        // true only if at least one row was read.
        Cursor mExchngCur = null;
        boolean success = false;
        // if previous state is RESTORE_DONE, then do not read exchange table.
        if (!SncUtils.GetExchangeAccountState(this).equalsIgnoreCase("RESTORE_DONE")) {
            // finish writes RESTORE_DONE, so entering again after a completed or aborted run reads
            // nothing, returns false and finishes at once.
            mExchngCur = mAdapter.getAllExchangeProfile();

            // A null or empty cursor yields false; the cursor is closed on both paths.
            if ((mExchngCur != null) && (mExchngCur.getCount() != 0)) {
                mExchngCur.moveToFirst();
                mExchngProfTableInfo = new ArrayList<ExchangeProfileTableInfo>();

                while (!mExchngCur.isAfterLast()) {
                    mExchngProfile = new ExchangeProfileTableInfo();
                    // Column 0 is not read; columns 1 to 7 map to the profile fields in order.
                    mExchngProfile.exchange_order = mExchngCur.getString(1);
                    mExchngProfile.server_address = mExchngCur.getString(2);
                    mExchngProfile.server_port = mExchngCur.getString(3);
                    mExchngProfile.login = mExchngCur.getString(4);
                    mExchngProfile.domain = mExchngCur.getString(5);
                    mExchngProfile.displayName = mExchngCur.getString(6);
                    mExchngProfile.emailAddress = mExchngCur.getString(7);
                    mExchngProfTableInfo.add(mExchngProfile);
                    mExchngCur.moveToNext();
                }
                mExchngCur.close();
                mExchngCur = null;
                success = true;
            } else {
                if (mExchngCur != null) {
                    mExchngCur.close();
                    mExchngCur = null;
                }
                Log.d(TAG, "readExchangeProfiles - cursor is null");
            }
        }

        return success;
    }

    /*
     * launch exchange set up flow
     */
    private void launchExchangeFlow(String serverName, String emailAddress, String displayName,
            String domain, String userName, String password) {
        // Prefills the shared SetupData account from the saved profile and the typed password,
        // then opens the Exchange incoming-settings screen. The numeric arguments are passed as
        // they stand. The outcome returns only through the broadcasts and onResume.
        SetupData.init(5);
        Account account = SetupData.getAccount();
        HostAuth recvAuth = account.getOrCreateHostAuthRecv(this);

        String userNameWoDomain = userName;
        if (domain != null && domain.length() != 0) {
            String userNameWithDomain = domain.concat("\\").concat(userName);
            userNameWoDomain = userNameWithDomain;
        }
        recvAuth.setLogin(userNameWoDomain, password);
        recvAuth.setConnection("eas", serverName, -1, 5);

        HostAuth sendAuth = account.getOrCreateHostAuthSend(this);
        sendAuth.setLogin(userNameWoDomain, password);
        sendAuth.setConnection("eas", serverName, -1, 5);
        // The sender name is the bare login, without the domain prefix.
        account.setSenderName(userName);
        account.setEmailAddress(emailAddress);
        account.setDisplayName(displayName);

        // Not setting this to true
        account.setDefaultAccount(false);
        SetupData.setDefault(false);

        // Setting hard coded values
        account.setDeletePolicy(2);
        account.setSyncInterval(-2);
        account.setSyncLookback(-2);

        SetupData.setAllowAutodiscover(true);
        SetupData.setCheckSettingsMode(4);
        // Uses the flow mode set by SetupData.init above and hands over the prepared account.
        AccountSetupExchange.actionIncomingSettings(this, SetupData.getFlowMode(), account);
        mPassword.setText(""); // Clearing the password to disable the
        // restore button.
        mPassword.setHint(R.string.snc_enter_your_password);
    }

    /**
     * Listener for exchange accounts creation.
     */
    private class ExchngAccntCreateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only records outcomes in flags; the index moves in onResume, which runs when this
            // activity is back in front. The first three actions set mExchgAccntDone, ACCOUNT_ADD
            // sets mBrdCastExchgAccnt, and any other action is ignored. Matching ignores case.
            String action = intent.getAction();

            Log.d(TAG, " action of Broadcast received is " + action);
            if (action.equalsIgnoreCase("restoredone")
                    || action.equalsIgnoreCase("account_created_successfully")
                    || action.equalsIgnoreCase("account_creation_cancel")) {
                mExchgAccntDone = true;
            } else if (action.equalsIgnoreCase("com.motorola.blur.setup.ACCOUNT_ADD")) {
                mBrdCastExchgAccnt = true;
            }
        }
    }

    private void SendDeleteProfile_V2() {
        // Reads the current entry, so it must run before updateUI advances mCurrentIndex. The
        // entry's exchange_order goes to TransactionService, and this activity does not wait for
        // the result.
        String exchangeOrder = mExchngProfTableInfo.get(mCurrentIndex).exchange_order;

        Log.d(TAG, "User opted to skip exchange a/c "
                + mExchngProfTableInfo.get(mCurrentIndex).emailAddress + " send DELETE_PROFILE now");
        Intent intent = new Intent(this, TransactionService.class);
        intent.putExtra("snc_action", SncActions.DELETE_PROFILE_V2);
        intent.putExtra("DeleteProfileV2", exchangeOrder);
        startService(intent);

        Log.d(TAG, " onclick of Skip button, mCurrentIndex is " + mCurrentIndex);
        // Kept disabled until a password is typed for the next account.
        mRestoreButton.setEnabled(false);
    }

    /**
     * Performs the same advance as onResume, but is driven by the skip confirmation rather than a
     * broadcast.
     */
    private void updateUI() {
        mCurrentIndex++;
        CheckForValidEmail();

        if ((mCurrentIndex < 3) && (mCurrentIndex < mExchngProfTableInfo.size())) {
            mTxtViewMsg.setText(Html.fromHtml(String.format(getResources().getString(
                    R.string.setup_exchange_accnts_txt, mExchngProfTableInfo.get(mCurrentIndex).emailAddress))
                    .toString()));
            mTxtViewAccountName.setText(mExchngProfTableInfo.get(mCurrentIndex).emailAddress);
            mPassword.setText(""); // disabling restore button
            mPassword.setHint(R.string.snc_enter_your_password);
        } else {
            // We have completed all 3 of the possible exchanges for restore. Go
            // to restore done screen.
            finish();
        }
    }

    /**
     * Each branch shows its dialog before returning it, so the message and button views exist when
     * their text size is set. Dialogs are kept in mAlertDialog or mProgressDialog so finish and
     * onDestroy can dismiss them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case CONFIRM_SKIP:
                builder = new AlertDialog.Builder(this);
                /* show a confirmation dialog before skipping the restore */
                builder.setTitle(R.string.snc_skip_to_inbox_title);
                // The message names the address at mCurrentIndex, so that index must point into
                // the list when the dialog is built.
                builder.setMessage(Html.fromHtml(
                        String.format(getResources().getString(R.string.snc_skip_dialog_txt,
                                (mExchngProfTableInfo.get(mCurrentIndex).emailAddress))).toString()));
                builder.setPositiveButton(R.string.snc_skip_dialog_confirm_button, new DialogInterface.OnClickListener() {
                    /*
                     * User click on Skip button, He doesn't want to restore
                     * this account.
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(TAG, "SkipInProgress is " + mSkipInProgress
                                + " currentIndex " + mCurrentIndex);
                        // Guards against pressing the Skip button multiple
                        // times, which would send multiple delete profile
                        // requests for the same account.
                        if (!mSkipInProgress) {
                            // Cancel the alert dialog.
                            dialog.dismiss();
                            mAlertDialog = null;

                            if ((mCurrentIndex < 3)
                                    && (mCurrentIndex < mExchngProfTableInfo.size())) {
                                // Do nothing.
                            } else {

                                // We have completed all 3 of the possible
                                // exchanges for restore. Go to restore done
                                // screen.
                                finish();
                            }

                            // The flag is set and cleared within this one UI-thread handler,
                            // wrapping the delete request and the advance.
                            mSkipInProgress = true;

                            // Send delete profile request to transaction
                            // service.
                            SendDeleteProfile_V2();

                            // Update the UI for next account.
                            updateUI();

                            mSkipInProgress = false;
                        }
                    }
                });
                // Cancel leaves the index, the list and the stored state unchanged.
                builder.setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener() {
                    /* User click on cancel, go back to restore screen. */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mAlertDialog = null;
                    }
                });
                // on keylistener added to disable search button press
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        // Returning true consumes the Search key; every other key, Back included,
                        // gets the default handling.
                        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                mAlertDialog = builder.create();
                // A touch outside does not close the dialog; a button or Back is needed.
                mAlertDialog.setCanceledOnTouchOutside(false);
                mAlertDialog.show();
                // The lookups are null-checked before text sizes are set.
                if (mAlertDialog.findViewById(android.R.id.message) != null) {
                    ((TextView) mAlertDialog.findViewById(android.R.id.message)).setTextSize(18f);
                }
                if (mAlertDialog.getButton(Dialog.BUTTON_POSITIVE) != null) {
                    mAlertDialog.getButton(Dialog.BUTTON_POSITIVE).setTextSize(18f);
                }
                if (mAlertDialog.getButton(Dialog.BUTTON_NEGATIVE) != null) {
                    mAlertDialog.getButton(Dialog.BUTTON_NEGATIVE).setTextSize(18f);
                }
                return mAlertDialog;
            // OK ends the whole flow through finish, which still marks RESTORE_DONE, clears the
            // profiles and opens the restore-account screen. Cancel only closes the dialog.
            case CONFIRM_ABORT:
                builder = new AlertDialog.Builder(this)
                .setTitle(R.string.skip_to_identity_abort_title)
                .setMessage(
                        R.string.skip_to_identity_abort_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                finish();

                            }
                        })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                mAlertDialog = builder.create();
                mAlertDialog.setCanceledOnTouchOutside(false);
                mAlertDialog.show();
                if (mAlertDialog.findViewById(android.R.id.message) != null) {
                    ((TextView) mAlertDialog.findViewById(android.R.id.message)).setTextSize(18f);
                }
                if (mAlertDialog.getButton(Dialog.BUTTON_POSITIVE) != null) {
                    mAlertDialog.getButton(Dialog.BUTTON_POSITIVE).setTextSize(18f);
                }
                if (mAlertDialog.getButton(Dialog.BUTTON_NEGATIVE) != null) {
                    mAlertDialog.getButton(Dialog.BUTTON_NEGATIVE).setTextSize(18f);
                }
                return mAlertDialog;
            case PROGRESS_EXCHG_INFO:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setTitle(R.string.snc_please_wait);
                mProgressDialog.setMessage(getString(R.string.snc_retrieving_exchng_info_msg));
                // Indeterminate because the number of profiles is unknown until the read
                // completes.
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                });

                mProgressDialog.show();
                if (mProgressDialog.findViewById(android.R.id.message) != null) {
                    ((TextView) mProgressDialog.findViewById(android.R.id.message)).setTextSize(18f);
                }
                return mProgressDialog;
        }
        // Unknown ids fall through to the default handling.
        return super.onCreateDialog(id);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the index is saved; the profile list is not written to the bundle.
        savedInstanceState.putInt("CurrentIndex", mCurrentIndex);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mCurrentIndex = savedInstanceState.getInt("CurrentIndex");
    }

    /**
     * Back prompts only in inbox mode. With mShowInbox false it does nothing, because super is not
     * called.
     */
    @Override
    public void onBackPressed() {
        if (mShowInbox) {
            showDialog(CONFIRM_ABORT);
        }
    }

    private void validateNextButton() {
        // Restore is enabled exactly when the password field is non-empty.
        if (mPassword.length() > 0) {
            mRestoreButton.setEnabled(true);
        } else {
            mRestoreButton.setEnabled(false);
        }
    }

    /**
     * Writes RESTORE_DONE first so a later launch skips the table read. Then it dismisses any
     * showing dialog and deletes the stored profiles on a background thread without waiting.
     * Finally it opens SncRestoreAccountActivity with the same show_inbox value and closes this
     * screen.
     */
    @Override
    public void finish() {

        SncUtils.SetExchangeAccountState(this, "RESTORE_DONE");

        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
        }

        if ((mAlertDialog != null) && (mAlertDialog.isShowing())) {
            mAlertDialog.dismiss();
        }

        // An empty array satisfies the varargs parameter of execute.
        Void aVoid[] = new Void[0];

        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                mAdapter.removeAllExchangeInfos();
                return true;
            };
        }.execute(aVoid);

        // Actually start the restore done screen.
        Intent intent = new Intent(this, SncRestoreAccountActivity.class);
        intent.putExtra("show_inbox", mShowInbox);

        startActivity(intent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        if (mReceiver != null)
            unregisterReceiver(mReceiver);

        // Open dialogs are dismissed so none is left showing after the activity is destroyed.
        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
        }

        if ((mAlertDialog != null) && (mAlertDialog.isShowing())) {
            mAlertDialog.dismiss();
        }
    }
}
