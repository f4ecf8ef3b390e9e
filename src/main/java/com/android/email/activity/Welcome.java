package com.android.email.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.email.activity.setup.AccountSetupBasics;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.Utility;

/**
 * The launcher: opens account setup when there is no account, else the message list of the
 * account (default, or the one of a shortcut) and mailbox (its inbox unless one is given).
 */
public class Welcome extends Activity {
    private static final String EXTRA_ACCOUNT_UUID = "ACCOUNT_UUID";
    private static final String EXTRA_MAILBOX_ID = "MAILBOX_ID";

    /** Starts the app anew (e.g. after the theme changed), closing the screens open now. */
    public static void actionStart(Activity fromActivity) {
        Intent i = new Intent(fromActivity, Welcome.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        fromActivity.startActivity(i);
    }

    /**
     * The intent of a shortcut (or notification) that opens a mailbox of the account with the
     * given uuid; mailboxId -1 opens its inbox.
     */
    public static Intent createAccountShortcutIntent(Context context, String accountUuid,
            long mailboxId, String name) {
        Intent i = new Intent(Intent.ACTION_MAIN).setClass(context, Welcome.class);
        i.putExtra(EXTRA_ACCOUNT_UUID, accountUuid);
        i.putExtra(EXTRA_MAILBOX_ID, mailboxId);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        long accountId = -1;
        String uuid = intent.getStringExtra(EXTRA_ACCOUNT_UUID);
        if (uuid != null) {
            String[] row = Utility.getRowColumns(this, Account.CONTENT_URI, Account.ID_PROJECTION,
                    EmailContent.AccountColumns.COMPATIBILITY_UUID + "=?", new String[] {uuid});
            if (row != null) accountId = Long.parseLong(row[0]);
        }
        if (accountId == -1) {
            accountId = Account.getDefaultAccountId(this);
        }
        if (accountId == -1) {
            startActivity(new Intent(this, AccountSetupBasics.class));
        } else {
            long mailboxId = intent.getLongExtra(EXTRA_MAILBOX_ID, -1);
            if (mailboxId == -1) {
                mailboxId = Account.getInboxId(this, accountId);
            }
            startActivity(EmailActivity.createIntent(this, accountId, mailboxId));
        }
        finish();
    }
}
