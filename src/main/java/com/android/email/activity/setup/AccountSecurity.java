/*
 * Drives the device-policy flow for one account. It reads an account id and mode flags from the
 * launching intent, then does one of three things: shows a password-expiration dialog, shows a
 * security-needed dialog, or starts stepping through the requirements. Each step runs a
 * TryAdvanceSecurityTask on the serial executor. That task first asks for device administration,
 * then applies the policies off the UI thread and, from the returned bit field, requests one
 * missing item at a time: password, then device encryption, then SD card encryption. The mTried
 * flags let each request happen at most once; a second miss reposts the notification and finishes,
 * while a fully active state clears holds and the notification.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;

import com.android.email.R;
import com.android.email.SecurityPolicy;
import com.android.email.activity.ActivityHelper;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.motorola.email.utils.ThemeUtils;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.HostAuth;
import com.motorola.emailcommon.utility.EmailLogger;
import com.motorola.emailcommon.utility.Utility;

/**
 * This activity is launched from the notification mechanism.  It requests device
 * administration privileges from the user and then activates and/or reports status.
 */
public class AccountSecurity extends Activity {
    private static final String LOG_TAG = "Email/AccountSecurity";

    // Intent bundle fields
    private static final String FIELD_ACCOUNT_ID = "ACCOUNT_ID";
    private static final String FIELD_SHOW_DIALOG = "SHOW_DIALOG";
    /**
     * Expiring and expired are separate boolean extras; actionDevicePasswordExpirationIntent sets
     * exactly one of them, and onCreate sends either one to the expiration dialog.
     */
    private static final String FIELD_PASSWORD_EXPIRING = "EXPIRING";
    private static final String FIELD_PASSWORD_EXPIRED = "EXPIRED";

    // data
    private int mRequestResult = Activity.RESULT_CANCELED;
    /**
     * Set the first time device administration is requested; if a later task still finds admin
     * inactive, it stops with a notification instead of asking again.
     */
    private boolean mTriedAddAdministrator = false;
    /**
     * Guards the password request and is the only one of these flags kept in saved state, so a
     * recreated activity does not restart the flow and onResume can re-check the password.
     */
    private boolean mTriedSetPassword = false;
    /**
     * Each encryption flag allows one request; a later pass that still finds that item missing
     * reposts the notification and finishes.
     */
    private boolean mTriedSetEncryption = false;
    private boolean mTriedSetSDEncryption = false;
    private boolean mTriedPopImapRemoval = false;
    private Account mAccount;
    /**
     * Passed to every ClearSecurityHoldOnTask through its constructor.
     */
    private final EmailAsyncTask.Tracker mTaskTracker = new EmailAsyncTask.Tracker();

    /**
     * Bundle key for mTriedSetPassword across activity recreation.
     */
    private static final String KEY_TRIED_SET_PASSWORD = "key_tried_set_password";

    /**
     * Return an intent to open this Activity; if showDialog is true, the user is provided
     * with a dialog indicating the intended action.
     */
    public static Intent actionUpdateSecurityIntent(Context context, long accountId,
            boolean showDialog) {
        EmailLogger.debug(LOG_TAG, true, true,
                "actionUpdateSecurityIntent accountId=" + accountId
                        + " showDialog=" + showDialog);
        Intent intent = new Intent(context, AccountSecurity.class);
        // onCreate reads this with a default of -1 and finishes on that value, so callers must
        // pass a real account id.
        intent.putExtra(FIELD_ACCOUNT_ID, accountId);
        intent.putExtra(FIELD_SHOW_DIALOG, showDialog);
        return intent;
    }

    /**
     * Return an intent to open this Activity; if status is expiring or expired, the
     * user is provided with a dialog indicating the intended action.
     */
    public static Intent actionDevicePasswordExpirationIntent(Context context, long accountId,
            boolean isExpired) {
        EmailLogger.debug(LOG_TAG, "actionDevicePasswordExpirationIntent");
        Intent intent = new Intent(context, AccountSecurity.class);
        intent.putExtra(FIELD_ACCOUNT_ID, accountId);
        if (isExpired) {
            intent.putExtra(FIELD_PASSWORD_EXPIRED, true);
        } else {
            intent.putExtra(FIELD_PASSWORD_EXPIRING, true);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EmailLogger.debug(LOG_TAG, "onCreate");
        // The theme is applied before super.onCreate so it is in effect before any window content
        // is built.
        ThemeUtils.enableCurrentAppTheme(this);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Only the password flag is restored; the admin and encryption flags start again as
            // false in a recreated instance.
            mTriedSetPassword = savedInstanceState.getBoolean(KEY_TRIED_SET_PASSWORD, false);
        }

        ActivityHelper.debugSetWindowFlags(this);

        // Handle the incoming intent
        Intent intent = getIntent();
        // -1 marks a missing id and makes the activity finish below.
        long accountId = intent.getLongExtra(FIELD_ACCOUNT_ID, -1);
        boolean isDialogMode = intent.getBooleanExtra(FIELD_SHOW_DIALOG, false);
        boolean passwordExpiring = intent.getBooleanExtra(FIELD_PASSWORD_EXPIRING, false);
        boolean passwordExpired = intent.getBooleanExtra(FIELD_PASSWORD_EXPIRED, false);

        // If we receive a message that the user or admin changed policies, it's possible that
        // any current notification is obsolete; dismiss it
        SecurityPolicy security = SecurityPolicy.getInstance(this);
        security.clearNotification();

        // Quick sanity check for required input
        if (accountId == -1) {
            finish();
        } else {
            // The account is loaded on the UI thread; if none is found for the id, the activity
            // just finishes.
            mAccount = Account.restoreAccountWithId(this, accountId);
            if (mAccount == null) {
                finish();
                // Otherwise, proceed to the security flow
            } else if (passwordExpiring
                    || passwordExpired
                    || security.isAccountHeldDueToExpiredPassword()) {
                // Expiration takes precedence over dialog mode: either expiration extra, or an
                // account held for an expired password, leads to the expiration dialog.
                FragmentManager fm = getFragmentManager();
                // The tag check stops a second dialog being added when the activity is recreated
                // and the fragment manager has already restored one.
                if (fm.findFragmentByTag("password_expiration") == null) {
                    PasswordExpirationDialog.newInstance(mAccount.getDisplayName(),
                                passwordExpired, this)
                            .show(fm, "password_expiration");
                }
            } else if (isDialogMode) {
                // Present a modal dialog with the details of the security required
                FragmentManager fm = getFragmentManager();
                // Same tag check as above, for the security-needed dialog.
                if (fm.findFragmentByTag("security_needed") == null) {
                    SecurityNeededDialog.newInstance(mAccount.getDisplayName()).show(fm,
                            "security_needed");
                }
            } else {
                // Skipped when restored state shows a password request was already made, so
                // recreation neither calls policiesUpdated again nor starts a second pass;
                // onResume re-checks instead.
                if (!mTriedSetPassword) {
                    // Passes the account id to policiesUpdated before the first advance attempt.
                    SecurityPolicy.getInstance(getBaseContext())
                            .policiesUpdated(((EmailContent) mAccount).mId);
                    tryAdvanceSecurity(mAccount);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_TRIED_SET_PASSWORD, mTriedSetPassword);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        EmailLogger.debug(LOG_TAG, "onActivityResult");
        // Remember which request returned so onResume doesn't advance a second time
        mRequestResult = requestCode;
        tryAdvanceSecurity(mAccount);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: when the password screen returns with request code 2, mRequestResult is 2
        // rather than RESULT_CANCELED (0), so only the advance from onActivityResult runs; a
        // resume with no result leaves it at 0 and, once a password request was made, re-checks
        // here.
        if ((mRequestResult == Activity.RESULT_CANCELED) && mTriedSetPassword) {
            tryAdvanceSecurity(mAccount);
        }
        // Reset so the next resume is judged on its own.
        mRequestResult = Activity.RESULT_CANCELED;
    }

    public void onPasswordChanged() {
        EmailLogger.debug(LOG_TAG, "onPasswordChanged");
        // If the dialog type of the request is still active, we simply call tryAdvanceSecurity.
        // When we resume, we'll see what needs to be done next.
        if (!isFinishing()) {
            // Not run once finish() has been called, so no task starts for a closing activity.
            tryAdvanceSecurity(mAccount);
        }
    }

    /**
     * Each call builds a new task bound to this activity; onCreate, onActivityResult, onResume,
     * onPasswordChanged and the security-needed dialog's OK button all come through here.
     */
    private void tryAdvanceSecurity(Account account) {
        // Steps are run one after another on the serial executor
        new TryAdvanceSecurityTask(account, this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void repostNotification(final Account account, final SecurityPolicy security) {
        // A null account is ignored; otherwise policiesRequired runs through Utility.runAsync so
        // the caller, which finishes right after, is not held up.
        if (account != null) {
            Utility.runAsync(new Runnable() {
                @Override
                public void run() {
                    security.policiesRequired(((EmailContent) account).mId);
                }
            });
        }
    }

    /**
     * AsyncTask for clearing the security hold.
     */
    private class ClearSecurityHoldOnTask extends EmailAsyncTask<Void, Void, Void> {
        private final Context mContext;

        public ClearSecurityHoldOnTask(Context context) {
            // Registers the task with the activity's mTaskTracker.
            super(mTaskTracker);
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Account.clearSecurityHoldOnAllAccounts(mContext);
            return null;
        }
        @Override
        protected void onSuccess(Void result) {
            EmailLogger.debug(LOG_TAG, "ClearSecurityHoldOnTask onSuccess");
        }
    }

    /**
     * AsyncTask for trying to advance to the next security setting.
     */
    private class TryAdvanceSecurityTask extends AsyncTask<Void, Void, Integer> {
        private Account mAccount;
        /**
         * Set in onPreExecute on the UI thread, before doInBackground reads it.
         */
        private SecurityPolicy mSecurity;
        /**
         * Used only to check isFinishing before the final finish().
         */
        private AccountSecurity mAccountSecurityActivity;

        /**
         * Create task and pass through the account.
         */
        public TryAdvanceSecurityTask(Account account, AccountSecurity activity) {
            mAccount = account;
            mAccountSecurityActivity = activity;
        }

        /**
         * Requests device administration on the UI thread if it isn't active yet.
         */
        @Override
        protected void onPreExecute() {
            EmailLogger.debug(LOG_TAG, "TryAdvanceSecurityTask onPreExecute");
            mSecurity = SecurityPolicy.getInstance(getBaseContext());
            // Admin rights are checked first; every branch under this test ends by cancelling the
            // task, so without admin no policy is applied.
            if (!mSecurity.isActiveAdmin()) {
                // An admin request already ran in this instance and admin is still inactive, so
                // the flow stops with a notification.
                if (mTriedAddAdministrator) {
                    EmailLogger.debug(LOG_TAG, "Not active admin: repost notification");
                    repostNotification(mAccount, mSecurity);
                    finish();
                } else {
                    mTriedAddAdministrator = true;
                    // The receive host's address fills in the explanation shown on the add-admin
                    // screen.
                    HostAuth hostAuth = HostAuth.restoreHostAuthWithId(getBaseContext(),
                            mAccount.mHostAuthKeyRecv);
                    if (hostAuth == null) {
                        // This is unexpected, so repost (as we can't ask for admin)
                        EmailLogger.debug(LOG_TAG, "No HostAuth: repost notification");
                        repostNotification(mAccount, mSecurity);
                        finish();
                    } else {
                        EmailLogger.debug(LOG_TAG, "Not active admin: post initial notification");
                        String reason = getString(R.string.account_security_policy_explanation_fmt, hostAuth.mAddress);
                        Intent intent =
                                mSecurity.getAddAdminIntent(reason);
                        // Request code 1; its result comes back through onActivityResult, which
                        // starts a new task.
                        startActivityForResult(intent, 1);
                    }
                }
                // cancel(false) makes doInBackground return at its isCancelled check, and
                // AsyncTask then calls onCancelled instead of onPostExecute, so none of the later
                // steps run for this task.
                cancel(false);
            }
        }

        /**
         * Actually tries to advance the security level.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            EmailLogger.debug(LOG_TAG, "TryAdvanceSecurityTask doInBackground");
            if (isCancelled()) {
                return 0;
            } else if (mSecurity.isActive(null)) {
                // Nothing missing; onPostExecute clears the holds and the notification
                EmailLogger.debug(LOG_TAG, "Security active; clear holds");
                return 0;
            }
            // Applies the policies, then reads back what is still unmet as a bit field;
            // onPostExecute acts on one bit per pass.
            mSecurity.setActivePolicies();
            return mSecurity.getInactiveReasons(null);
        }

        /**
         * Async task is finished, update the UI (back on UI thread) and exit, it's complete
         * @param inactiveReasons a bit field that specifies what's missing from the system
         */
        @Override
        protected void onPostExecute(Integer inactiveReasons) {
            EmailLogger.debug(LOG_TAG, "TryAdvanceSecurityTask onPostExecute");
            // Bits are checked in a fixed order (password, device encryption, SD card encryption),
            // so only the first missing item is requested. Example: 12 (4 | 8) asks for a password
            // now; encryption is requested on a later pass once the password bit has cleared.
            if ((inactiveReasons & 4) != 0) {
                // Password needed
                if (mTriedSetPassword) {
                    EmailLogger.debug(LOG_TAG, "Password needed; repost notification");
                    repostNotification(mAccount, mSecurity);
                    finish();
                } else {
                    EmailLogger.debug(LOG_TAG, "Password needed; request it via DPM");
                    mTriedSetPassword = true;
                    // enforcePasswordSet is tried first; only when it returns false does the
                    // system new-password screen open, with request code 2.
                    boolean success = mSecurity.enforcePasswordSet(AccountSecurity.this);
                    if (!success) {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                        startActivityForResult(intent, 2);
                    }
                }
            } else if ((inactiveReasons & 8) != 0) {
                // Device encryption needed
                if (mTriedSetEncryption) {
                    EmailLogger.debug(LOG_TAG, "Encryption needed; repost notification");
                    repostNotification(mAccount, mSecurity);
                    finish();
                } else {
                    EmailLogger.debug(LOG_TAG, "Encryption needed; request it via DPM");
                    mTriedSetEncryption = true;
                    Intent intent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
                    // Request code 3; the encryption screen's result returns through
                    // onActivityResult and triggers the next pass.
                    startActivityForResult(intent, 3);
                }
            } else if ((inactiveReasons & 0x20) != 0) {
                // SD card encryption needed
                if (mTriedSetSDEncryption) {
                    EmailLogger.debug(LOG_TAG, "SD Card Encryption needed; repost notification");
                    repostNotification(mAccount, mSecurity);
                    finish();
                } else {
                    EmailLogger.debug(LOG_TAG, "SD Card Encryption needed; request it via MotDPM");
                    mTriedSetSDEncryption = true;
                    // Action for SD card encryption, started with request code 4 and handled like
                    // device encryption.
                    Intent intent = new Intent("com.motorola.app.action.START_SDCARD_ENCRYPTION");
                    startActivityForResult(intent, 4);
                }
            }
            else { // Good to go
                EmailLogger.debug(LOG_TAG, "Policies enforced; clear holds");
                // Runs on the parallel executor, separate from this serial task.
                new ClearSecurityHoldOnTask(getBaseContext()).executeParallel();
                mSecurity.clearNotification();
                // finish() is called only while the activity is still open.
                if (mAccountSecurityActivity != null && !(mAccountSecurityActivity.isFinishing())) {
                    finish();
                }
            }
        }
    }

    /**
     * Dialog which is shown when the user reports password expiration.
     */
    public static class PasswordExpirationDialog extends DialogFragment implements
            DialogInterface.OnClickListener {
        /**
         * Set in onCreateDialog and used by onActionTaken, so a click relies on the dialog having
         * been created first.
         */
        private SecurityPolicy mSecurity;
        private AccountSecurity mActivity;

        public static PasswordExpirationDialog newInstance(String accountName, boolean passwordExp,
                AccountSecurity activity) {
            PasswordExpirationDialog dialog = new PasswordExpirationDialog();
            dialog.mActivity = activity;
            Bundle args = new Bundle();
            args.putString("account_name", accountName);
            // The expired flag picks between the expired and the expiring-soon title and message.
            args.putBoolean("expired", passwordExp);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String accountName = getArguments().getString("account_name");
            boolean passwordExp = getArguments().getBoolean("expired");
            int title = passwordExp
                    ? R.string.password_expired_dialog_title
                    : R.string.password_expire_warning_dialog_title;
            int text = passwordExp
                    ? R.string.password_expired_dialog_content_fmt
                    : R.string.password_expire_warning_dialog_content_fmt;
            Context context = getActivity();
            Resources res = context.getResources();
            mSecurity = SecurityPolicy.getInstance(context);

            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle(title);
            b.setIconAttribute(android.R.attr.alertDialogIcon);
            b.setMessage(res.getString(text, accountName));
            b.setPositiveButton(R.string.okay_action, this);
            b.setNegativeButton(R.string.cancel_action, this);
            Dialog dialog = b.create();
            ((AlertDialog) dialog).setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            onActionTaken(which);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // A back press or other cancel is handled like the Cancel button: the activity just
            // finishes.
            onActionTaken(DialogInterface.BUTTON_NEGATIVE);
        }

        /**
         * Action shared for both positive or negative.
         */
        private void onActionTaken(int which) {
            dismiss();
            AccountSecurity activity = (AccountSecurity) getActivity();
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // OK tries enforcePasswordSet and falls back to the system new-password screen;
                // startActivity is used, not startActivityForResult, so no result comes back to
                // this activity.
                boolean success = mSecurity.enforcePasswordSet(activity);
                if (!success) {
                    Intent intentDPM =
                            new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                    activity.startActivity(intentDPM);
                }
            }
            // Either button finishes the host activity; the password screen, if started, runs on
            // its own.
            activity.finish();
        }
    }

    /**
     * Simple dialog fragment to present the "security needed" dialog and exit.
     */
    public static class SecurityNeededDialog extends DialogFragment implements
            DialogInterface.OnClickListener {

        /**
         * Stays true unless OK is pressed, so Cancel, back or any other dismissal reposts the
         * notification and finishes.
         */
        private boolean mRepostNotificationOnDismiss = true;

        /**
         * The empty public constructor lets the framework recreate the fragment; the account name
         * travels in the arguments.
         */
        public SecurityNeededDialog() {
        }

        public static SecurityNeededDialog newInstance(String accountName) {
            SecurityNeededDialog dialog = new SecurityNeededDialog();
            Bundle args = new Bundle();
            args.putString("account_name", accountName);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String accountName = getArguments().getString("account_name");
            Context context = getActivity();
            Resources res = context.getResources();

            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle(R.string.account_security_dialog_title);
            b.setIconAttribute(android.R.attr.alertDialogIcon);
            b.setMessage(res.getString(R.string.account_security_dialog_content_fmt, accountName));
            b.setPositiveButton(R.string.okay_action, this);
            b.setNegativeButton(R.string.cancel_action, this);
            EmailLogger.debug(LOG_TAG, "Posting security needed dialog");
            Dialog dialog = b.create();
            ((AlertDialog) dialog).setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            AccountSecurity activity = (AccountSecurity) getActivity();

            // With no account loaded there is nothing to advance, so the activity just closes.
            if (activity.mAccount == null) {
                activity.finish();
            } else {
                switch (which) {
                    // Cancel leaves mRepostNotificationOnDismiss true; the dismiss() below then
                    // reposts and finishes in onDismiss.
                    case DialogInterface.BUTTON_NEGATIVE:
                        EmailLogger.debug(LOG_TAG, "User declines; repost notification");
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        EmailLogger.debug(LOG_TAG, "User accepts; advance to next step");
                        // Cleared before dismiss() so onDismiss does not finish the activity while
                        // the advance task runs.
                        mRepostNotificationOnDismiss = false;
                        activity.tryAdvanceSecurity(activity.mAccount);
                        break;
                }
                dismiss();
            }
        }

        /**
         * On dismiss, if the user has not selected OK, we must treat this as a cancel and
         * repost the notification.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (mRepostNotificationOnDismiss) {
                EmailLogger.debug(LOG_TAG, "mRepostNotificationOnDismiss = true; repost notification");
                AccountSecurity activity = (AccountSecurity) getActivity();
                if (activity == null || activity.isFinishing()) {
                    // help avoid exceptions owing to exiting activity
                } else {
                    // repostNotification itself ignores a null account.
                    activity.repostNotification(activity.mAccount,
                            SecurityPolicy.getInstance(activity));
                    activity.finish();
                }
            }
            super.onDismiss(dialog);
        }
    }
}
