/*
 * Runs the system sync adapter for Exchange notes: the framework binds to this service, gets the
 * binder of one shared adapter, and each sync call runs performSync. performSync decides whether
 * to sync, finds the Exchange account by the sync account's name, restores note folders, then asks
 * ExchangeService to sync each enabled notes mailbox. A manual sync covers every enabled folder.
 * An automatic one first looks for notes marked sync_dirty and covers only their folders, or does
 * nothing if there are none.
 */
package com.rentebex.eas.engine;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.EasNotes;
import android.util.Log;

import com.android.emailcommon.provider.Mailbox;
import com.rentebex.eas.engine.job.adapter.NotesJobSyncAdapter;

import java.util.HashSet;

public class NotesSyncAdapterService extends Service {
    private static final String TAG = "EAS NotesSyncAdapterService";
    /**
     * Selects the notes mailboxes of one account; the placeholder takes the account id as a
     * string.
     */
    private static final String ACCOUNT_AND_TYPE_NOTES = "accountKey=? AND type in (72,73)";

    /**
     * Column order matters: performSync reads _id at 0, serverId at 2 and displayName at 3.
     */
    private static final String[] MAILBOX_PROJECTION =
            new String[] { "_id", "syncKey", "serverId", "displayName" };
    private static SyncAdapterImpl sSyncAdapter = null;

    /**
     * Guards the one-time creation of sSyncAdapter, so every instance of this service shares one
     * adapter.
     */
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapterImpl(getApplicationContext());
            }
        }
    }

    /**
     * Relies on onCreate having run first, as the service lifecycle ensures; sSyncAdapter is null
     * before that.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }

    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        private Context mContext;

        public SyncAdapterImpl(Context context) {
            super(context, true /* autoInitialize */);
            mContext = context;
        }

        @Override
        public void onPerformSync(android.accounts.Account account, Bundle extras,
                String authority, ContentProviderClient provider, SyncResult syncResult) {
            // A cancelled sync is swallowed, which ends the sync without passing the exception on.
            try {
                NotesSyncAdapterService.performSync(mContext, account, extras,
                        authority, provider, syncResult);
            } catch (OperationCanceledException e) {
            }
        }
    }

    private static void performSync(Context context, Account account, Bundle extras,
            String authority, ContentProviderClient provider, SyncResult syncResult)
                    throws OperationCanceledException {

        ContentResolver cr = context.getContentResolver();
        boolean manualSync = false;
        if (extras != null) {
            manualSync = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
        }
        // A manual sync skips the dirty-note scan and goes straight to the account lookup.
        boolean syncDirty = manualSync;

        HashSet<String> dirtyFolders = new HashSet<String>();
        if (!syncDirty) {
            Uri notesUri = EasNotes.Notes.CONTENT_URI.buildUpon()
                    .appendQueryParameter("account_name", account.name)
                    .appendQueryParameter("account_type", "com.android.exchange")
                    .build();
            // Collects the folder_id of every dirty note; duplicates collapse in the set, and no
            // dirty notes means no sync.
            Cursor c = cr.query(notesUri, new String[] {"_id", "folder_id"}, "sync_dirty=1", null, null);

            if (c == null) return;
            try {
                if (c.moveToFirst()) {
                    do {
                        dirtyFolders.add(c.getString(1));
                    } while (c.moveToNext());
                    syncDirty = true;
                } else {
                    return;
                }
            } finally {
                c.close();
            }
        }

        if (syncDirty) {
            long accountId;
            int syncInterval;
            // Matches the Exchange account whose email address equals the sync account name; no
            // match or a null cursor ends the sync.
            Cursor c = cr.query(com.android.emailcommon.provider.Account.CONTENT_URI,
                    ExchangeService.ACCOUNT_ID_AND_SYNC_INTERVAL_PROJECTION,
                    "emailAddress=?",
                    new String[] {account.name}, null);
            if (c == null) return;
            try {
                if (c.moveToFirst()) {
                    accountId = c.getLong(0);
                    syncInterval = c.getInt(1);
                } else return;
            } finally {
                c.close();
            }
            // Automatic syncs also need ExchangeService's approval for this account and interval;
            // manual syncs bypass it.
            if (!manualSync && !ExchangeService.isAbleToUploadItem(context, accountId, syncInterval)) {
                Log.d(TAG, "Notes dosen't synced right now (no push mode)");
                return;
            }
            //force to restore folders
            NotesJobSyncAdapter.NotesFolderOperations.restore(context, accountId, account.name);

            c = cr.query(Mailbox.CONTENT_URI, MAILBOX_PROJECTION, ACCOUNT_AND_TYPE_NOTES,
                    new String[] { Long.toString(accountId) },
                    null);
            if (c == null) return;
            try {
                if (c.moveToFirst()) {
                    do {
                        String folderDisplayName = c.getString(3);
                        String folderServerId = c.getString(2);

                        //check sync flag
                        if (!NotesJobSyncAdapter.isSyncEnable(context, account.name, folderServerId)) {
                            Log.i(TAG, "Notes dosen't synced right now (no synced mode - in note.) -" + account.name + ", mailbox:" + folderDisplayName);
                            continue;
                        }

                        // Here syncDirty is always true and dirtyFolders is empty only on a manual
                        // sync. So a manual sync requests every enabled folder and an automatic
                        // one requests only listed folders. Dirty notes in A, A and B give {A, B},
                        // so of mailboxes A, B and C only A and B are requested.
                        if (!syncDirty || manualSync || dirtyFolders.isEmpty() || dirtyFolders.contains(folderServerId)) {
                            Log.i(TAG, "Notes sync requested for " + account.name);
                            ExchangeService.serviceRequest(c.getLong(0), 0);
                        }

                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
    }
}
