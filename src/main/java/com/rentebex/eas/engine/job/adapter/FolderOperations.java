package com.rentebex.eas.engine.job.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

/**
 * The folder changes of one PIM provider that a FolderSync queues, applied in one batch by
 * execute(). By default folders are matched by their server id in the provider's folder_id column
 * (the notes provider's); the other providers' operations override delete and update.
 */
public abstract class FolderOperations extends ArrayList<ContentProviderOperation> {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "FolderOperations";
    protected static final String EXCHANGE_ACCOUNT_TYPE = "com.android.exchange";
    private static final String SELECTION_ACCOUNT = "account_name=? AND account_type=?";

    public final String mEmailAddress;
    private final String mAuthority;
    private final Uri mUri;
    private final long mColor;

    public FolderOperations(String accountName, String authority, Uri foldersUri, long color) {
        mEmailAddress = accountName;
        mAuthority = authority;
        mUri = foldersUri;
        mColor = color;
    }

    public abstract boolean hasProvider();

    public abstract void setHasProvider(ContentResolver cr);

    protected abstract boolean isValidateFolder(int type);

    protected abstract boolean isDefaultFolder(int type);

    public abstract void addFolder(int type, String serverId, String parentServerId,
            String displayName);

    public void deleteFolder(int type, String serverId) {
        if (!isValidateFolder(type) || !hasProvider()) {
            return;
        }
        add(ContentProviderOperation.newDelete(getUri())
                .withSelection("folder_id=?", new String[] {serverId}).build());
    }

    public void updateFolder(int type, String serverId, String parentServerId,
            String displayName) {
        if (!isValidateFolder(type) || !hasProvider() || displayName == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("display_name", displayName);
        add(ContentProviderOperation.newUpdate(getUri())
                .withSelection("folder_id=?", new String[] {serverId}).withValues(cv).build());
    }

    public long getColor() {
        return mColor;
    }

    public Uri getUri() {
        return mUri;
    }

    /** Applies the queued operations; false if there was nothing to do or they failed. */
    public boolean execute(Context context) {
        if (isEmpty() || !hasProvider()) {
            return false;
        }
        try {
            context.getContentResolver().applyBatch(mAuthority, this);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "folder batch failed for " + mAuthority + ": " + e);
            return false;
        } finally {
            clear();
        }
    }

    /** Deletes the folder of a mailbox that failed to sync ("Sync Issues"). */
    public void removeSyncFailFolder(ContentResolver cr, int type, String serverId) {
        if (!hasProvider()) {
            return;
        }
        try {
            cr.delete(getUri(), "_sync_id=?", new String[] {serverId});
        } catch (Exception e) {
            Log.w(TAG, "removeSyncFailFolder: " + e);
        }
    }

    /**
     * Before an initial FolderSync: the account's folders go, so the folders the server lists
     * are added afresh.
     */
    public void setInitialSyncKey(ContentResolver cr) {
        if (!hasProvider()) {
            return;
        }
        try {
            cr.delete(getUri(), SELECTION_ACCOUNT,
                    new String[] {mEmailAddress, EXCHANGE_ACCOUNT_TYPE});
        } catch (Exception e) {
            Log.w(TAG, "setInitialSyncKey: " + e);
        }
    }
}
