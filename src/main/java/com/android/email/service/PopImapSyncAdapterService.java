package com.android.email.service;

import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;

import com.android.email.Controller;
import com.motorola.emailcommon.provider.Account;

/**
 * The sync adapter of the POP3/IMAP account type on the email provider's authority: a sync of
 * such a system account (as EMNHandleService requests one for a mail notice) checks the mail of
 * the account with its address.
 */
public class PopImapSyncAdapterService extends Service {
    private SyncAdapterImpl mSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        mSyncAdapter = new SyncAdapterImpl(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }

    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        SyncAdapterImpl(Context context) {
            super(context, true /* autoInitialize */);
        }

        @Override
        public void onPerformSync(android.accounts.Account account, Bundle extras,
                String authority, ContentProviderClient provider, SyncResult syncResult) {
            Context context = getContext();
            Cursor c = context.getContentResolver().query(Account.CONTENT_URI,
                    Account.ID_PROJECTION, "emailAddress=?", new String[] {account.name}, null);
            if (c == null) return;
            try {
                while (c.moveToNext()) {
                    Controller.getInstance(context).serviceCheckMail(c.getLong(0), 0);
                }
            } finally {
                c.close();
            }
        }
    }
}
