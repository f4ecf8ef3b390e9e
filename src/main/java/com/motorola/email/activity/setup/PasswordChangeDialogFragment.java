/*
 * Prompts for a new password for one account, whose name and id travel from newInstance through
 * the fragment arguments. On OK with non-empty text, a serial async task restores the account and
 * writes the password into both its receive and send HostAuth records. The task then backs up
 * accounts, re-enables services, starts the exchange service and clears the login-failed
 * notification. An empty password or Cancel finishes the hosting activity. mCallback is never
 * null, because setCallback swaps null for a no-op instance.
 */
package com.motorola.email.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.android.email.NotificationController;
import com.android.email.activity.setup.SetupData;
import com.android.email.provider.AccountBackupRestore;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.HostAuth;
import com.motorola.emailcommon.utility.Utility;
import com.motorola.motoemail.Email;
import com.motorola.motoemail.R;

public class PasswordChangeDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private EditText mInputPassword;
    private Context mContext;
    private long mAccountId;
    /**
     * Null-object default, so onClick can call it without a check.
     */
    private Callback mCallback = EmptyCallback.INSTANCE;

    public static PasswordChangeDialogFragment newInstance(String accountName, long accountId) {
        PasswordChangeDialogFragment f = new PasswordChangeDialogFragment();
        Bundle b = new Bundle();
        b.putString("account_name", accountName);
        b.putLong("account_id", accountId);
        f.setArguments(b);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String accountName = getArguments().getString("account_name");
        // mAccountId and mContext are set here and read later by onClick and the background task.
        mAccountId = getArguments().getLong("account_id");
        mContext = getActivity();
        Resources res = mContext.getResources();

        mInputPassword = new EditText(mContext);
        // The password variation masks the typed characters.
        mInputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog.Builder b = new AlertDialog.Builder(mContext);
        b.setTitle(R.string.password_change_dlg_title)
            .setIconAttribute(android.R.attr.alertDialogIcon)
            .setMessage(res.getString(R.string.password_change_prompt_fmt, accountName))
            .setPositiveButton(R.string.okay_action, this)
            .setNegativeButton(R.string.cancel_action, this)
            .setView(mInputPassword);
        AlertDialog dialog = b.create();
        // Blocks dismissal by an outside touch, so the dialog closes only through its buttons.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The text is checked before the button, so an empty field shows the error toast even when
        // Cancel is pressed.
        final String pwd = mInputPassword.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            Utility.showToast(mContext, R.string.password_empty_error);
            getActivity().finish();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            getActivity().finish();
        } else {
            EmailAsyncTask.runAsyncSerial(new Runnable() {
                @Override
                public void run() {
                    Account account = Account.restoreAccountWithId(mContext, mAccountId);
                    // If the account no longer exists, nothing is written and no services are
                    // touched.
                    if (account != null) {
                        SetupData.init(3, account);
                        HostAuth recvAuth = account.getOrCreateHostAuthRecv(mContext);
                        HostAuth sendAuth = account.getOrCreateHostAuthSend(mContext);
                        // The same password goes to both the incoming and the outgoing server
                        // records.
                        recvAuth.mPassword = pwd;
                        sendAuth.mPassword = pwd;
                        recvAuth.update(mContext, recvAuth.toContentValues());
                        sendAuth.update(mContext, sendAuth.toContentValues());

                        AccountBackupRestore.backup(mContext);
                        Email.setServicesEnabledSync(mContext);
                        EmailServiceUtils.startExchangeService(mContext);
                        NotificationController.getInstance(mContext)
                                .cancelLoginFailedNotification(mAccountId);
                    }
                }
            });
            // Called right after the task is queued, without waiting for its result.
            mCallback.onPasswordChanged();
        }
    }

    public void setCallback(Callback callback) {
        // Passing null restores the no-op callback instead of storing null.
        mCallback = (callback == null ? EmptyCallback.INSTANCE : callback);
    }

    public interface Callback {
        void onPasswordChanged();
    }

    private static class EmptyCallback implements Callback {
        public static final Callback INSTANCE = new EmptyCallback();
        @Override
        public void onPasswordChanged() { }
    }
}
