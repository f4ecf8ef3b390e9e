/*
 * Exchange notes are synced here between a local notes content provider and the server's AirSync
 * protocol. Outgoing: the three get…ItemList methods query dirty rows of this mailbox's folder,
 * turn each into an Add, Change or Delete element, and record the local row ids in two lists that
 * onCommandPrepare empties. Incoming: parse hands the Sync response to EasNotesSyncParser, which
 * queues provider operations in a NotesOperations batch for server adds, changes and deletes and
 * maps client ids to server ids for accepted adds. Its commit applies that batch first, then
 * clears dirty flags and removes deleted rows using the recorded ids. NotesFolderOperations queues
 * folder rows, and restore rebuilds them from the account's mailboxes when no local folder exists.
 */
package com.rentebex.eas.engine.job.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.EasNotes;
import android.text.format.Time;
import android.util.Log;

import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.AccountServiceProxy;
import com.rentebex.eas.Email;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.protocol.namespace.AirSync.AddElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ChangeElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.DeleteElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SoftDeleteElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.eas.engine.protocol.namespace.Notes.CategoryElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class NotesJobSyncAdapter extends AbstractJobSyncAdapter {

    /**
     * Matches every folder or note row of one account; the placeholders take the account name and
     * the fixed account type.
     */
    private static final String NOTES_FOLDERS_SELECTION = "account_name=? AND account_type=?";
    /**
     * Same as the account selection, narrowed by a third placeholder to one folder's server id.
     */
    private static final String NOTES_FOLDER_SELECTION = "account_name=? AND account_type=? and folder_id=?";
    /**
     * A dirty row with no item_id has never reached the server, so it is sent as an Add; the only
     * placeholder is the folder id in mBindServerIdArg.
     */
    private static final String SELECTION_ADD_ITEM = "sync_dirty=1 and item_id is null and folder_id=?";
    /**
     * Dirty rows that already have a server id and are flagged deleted are sent as Deletes.
     */
    private static final String SELECTION_DELETE_ITEM = "sync_dirty=1 and item_id is not null and is_deleted=1 and folder_id=?";
    /**
     * Dirty rows with a server id that are not flagged deleted are sent as Changes.
     */
    private static final String SELECTION_UPDATE_ITEM = "sync_dirty=1 and item_id is not null and is_deleted=0 and folder_id=?";
    public static final String TAG = "NotesJobSyncAdapter";
    /**
     * Local _id values whose Delete went out in this command; commit deletes these rows after the
     * server's changes are applied.
     */
    private ArrayList<Long> mDeletedIdList = new ArrayList<Long>();
    /**
     * Local _id values of notes sent as Adds or Changes; commit clears their sync_dirty flag,
     * unless a response handler removed the id because the upload must be retried.
     */
    private ArrayList<Long> mUploadedIdList = new ArrayList<Long>();
    /**
     * One-element selection argument holding the mailbox's server id, shared by all three
     * dirty-row queries, so each adapter works on a single folder.
     */
    private String[] mBindServerIdArg = new String[1];

    public NotesJobSyncAdapter(EasSyncService service) {
        super(service.mMailbox, service);
        mBindServerIdArg[0] = service.mMailbox.mServerId;
    }

    /**
     * Builds one Add per unsynced note, using the row's local _id as the client id; responseAdds
     * later parses that client id back with Long.valueOf to address the row. A null or empty
     * cursor yields an empty vector.
     */
    @Override
    public Vector<AddElement> getAddItemList() {
        ContentResolver cr = mService.mContentResolver;
        // Scopes the query to this account with the same three query parameters that
        // getChangeItemList, getDeleteItemList and NotesOperations build.
        Uri uri = EasNotes.Notes.CONTENT_URI.buildUpon()
                .appendQueryParameter("account_name", mAccount.mEmailAddress)
                .appendQueryParameter("account_type", "com.android.exchange")
                .appendQueryParameter("SERVER", "1")
                .build();


        Vector<AddElement> addItems = new Vector<AddElement>();

        Cursor c = cr.query(uri, null, SELECTION_ADD_ITEM, mBindServerIdArg, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        long id = c.getLong(c.getColumnIndex("_id"));
                        ApplicationDataElement applicationData = localChange(cr, c);
                        addItems.add(AddElement.createInstance(String.valueOf(id), applicationData));
                        // Recorded so commit clears the dirty flag once the response has been
                        // handled.
                        mUploadedIdList.add(id);
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }

        return addItems;
    }

    /**
     * Reads body, body_type and subject from the cursor's current row, so the caller must have
     * moved the cursor onto a row; the body and type are passed both to the notes properties and
     * to the outer element.
     */
    private ApplicationDataElement localChange(ContentResolver cr, Cursor c) {
        String body = c.getString(c.getColumnIndex("body"));
        String bodyType = c.getString(c.getColumnIndex("body_type"));
        ApplicationDataElement.NotesProperties tasks = ApplicationDataElement.NotesProperties.createInstance(body,
                bodyType, c.getString(c.getColumnIndex("subject")), null);
        return ApplicationDataElement.createInstance(tasks, body, bodyType);
    }

    /**
     * Builds one Change per dirty, not-deleted note, addressed by the server id kept in item_id,
     * which responseAdds stored when the note was first accepted.
     */
    @Override
    public Vector<ChangeElement> getChangeItemList() {

        ContentResolver cr = mService.mContentResolver;
        Uri uri = EasNotes.Notes.CONTENT_URI.buildUpon()
                .appendQueryParameter("account_name", mAccount.mEmailAddress)
                .appendQueryParameter("account_type", "com.android.exchange")
                .appendQueryParameter("SERVER", "1")
                .build();


        Vector<ChangeElement> changeItems = new Vector<ChangeElement>();

        Cursor c = cr.query(uri, null, SELECTION_UPDATE_ITEM, mBindServerIdArg, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        String serverId = c.getString(c.getColumnIndex("item_id"));
                        long id = c.getLong(c.getColumnIndex("_id"));
                        ApplicationDataElement applicationData = localChange(cr, c);
                        changeItems.add(ChangeElement.createInstance(String.valueOf(serverId), applicationData));
                        // Shares the upload list with adds, so commit clears dirty flags for both
                        // kinds in one pass.
                        mUploadedIdList.add(id);
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }

        return changeItems;
    }

    /**
     * Sends only the server id of each deleted note; the local row stays in place until commit
     * removes it through mDeletedIdList.
     */
    @Override
    public Vector<DeleteElement> getDeleteItemList() {

        ContentResolver cr = mService.mContentResolver;
        Uri uri = EasNotes.Notes.CONTENT_URI.buildUpon()
                .appendQueryParameter("account_name", mAccount.mEmailAddress)
                .appendQueryParameter("account_type", "com.android.exchange")
                .appendQueryParameter("SERVER", "1")
                .build();

        Vector<DeleteElement> deleteItems = new Vector<DeleteElement>();

        Cursor c = cr.query(uri, null, SELECTION_DELETE_ITEM, mBindServerIdArg, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        String serverId = c.getString(c.getColumnIndex("item_id"));
                        long id = c.getLong(c.getColumnIndex("_id"));
                        deleteItems.add(DeleteElement.createInstance(serverId));
                        mDeletedIdList.add(id);
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }

        return deleteItems;
    }

    /**
     * Empties both id lists before the item lists are built, so ids from an earlier command are
     * neither cleared again nor deleted twice; always lets the command go ahead.
     */
    @Override
    public boolean onCommandPrepare() {
        mDeletedIdList.clear();
        mUploadedIdList.clear();
        return true;
    }

    @Override
    public void onCommandExecuted() {

    }

    /**
     * The top-level element must be a SyncElement or the cast throws; each call creates a new
     * parser and with it a fresh operation batch.
     */
    @Override
    public boolean parse(String collectionId, TopLevelElement topLevelElement)
            throws IOException {
        EasNotesSyncParser p = new EasNotesSyncParser((SyncElement) topLevelElement, this);
        return p.parse(collectionId);
    }

    @Override
    public String getCollectionName() {
        return "Notes";
    }

    @Override
    public void cleanup() {
    }

    /**
     * Syncable only while automatic sync is on for the notes authority on this account's
     * account-manager account.
     */
    @Override
    public boolean isSyncable() {
        return ContentResolver.getSyncAutomatically(mAccountManagerAccount,
                "com.rentebex.eas.providers.notes");
    }

    @Override
    public void wipeAll() {
        wipeAll(mContext, mAccount.mEmailAddress);
    }

    @Override
    public String getSyncKey() throws IOException {
        return super.getSyncKey();
    }

    /**
     * Keeps the key in the in-memory mailbox and writes it to the matching folder row; the
     * inCommands flag is not used. Any failure is only printed, so the stored key can then lag
     * behind the in-memory one.
     */
    @Override
    public void setSyncKey(String syncKey, boolean inCommands) throws IOException {
        mMailbox.mSyncKey = syncKey;

        ContentResolver cr = mContext.getContentResolver();
        try {
            ContentValues values = new ContentValues();
            values.put("sync_key", syncKey);
            cr.update(EasNotes.Folders.CONTENT_URI,
                    values,
                    NOTES_FOLDER_SELECTION,
                    new String[] {
                            mAccount.mEmailAddress,
                            "com.android.exchange",
                            mMailbox.mServerId
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every note of this folder through the server URI; errors are printed and not
     * rethrown.
     */
    @Override
    public void wipe() {
        try {
            ContentResolver cr = mContext.getContentResolver();
            cr.delete(EasNotes.Notes.CONTENT_SERVER_URI,
                    NOTES_FOLDER_SELECTION,
                    new String[] {
                            mAccount.mEmailAddress,
                            "com.android.exchange",
                            mMailbox.mServerId,
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The selection has no folder_id, so notes of every folder of the account are deleted.
     */
    public static void wipeAll(Context context, String accountName) {
        try {
            ContentResolver cr = context.getContentResolver();
            cr.delete(EasNotes.Notes.CONTENT_SERVER_URI,
                    NOTES_FOLDERS_SELECTION,
                    new String[] {
                            accountName,
                            "com.android.exchange",
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads auto_sync, which is column 1 by projection order, of the first matching folder row;
     * true only when it equals 1, and false when no row matches or the cursor is null.
     */
    public static boolean isSyncEnable(Context context, String accountName, String serverId) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(EasNotes.Folders.CONTENT_URI,
                new String[] {
                        "_id",
                        "auto_sync"
                },
                NOTES_FOLDER_SELECTION,
                new String[] {
                        accountName,
                        "com.android.exchange",
                        serverId
                },
                null
                );
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return (c.getLong(1) == 1);
                }
            } finally {
                c.close();
            }
        }
        return false;
    }

    /**
     * Collects folder insert operations for the notes provider; hasProvider reports true until
     * setHasProvider checks the resolver.
     */
    public static class NotesFolderOperations extends FolderOperations {

        private static final long serialVersionUID = 1L;

        private boolean mHasProvider = true;

        private static Uri uriWithAccount(String accountName) {
            return EasNotes.Folders.CONTENT_URI.buildUpon()
                    .appendQueryParameter("account_name", accountName)
                    .appendQueryParameter("account_type", "com.android.exchange")
                    .appendQueryParameter("SERVER", "1")
                    .build();
        }

        /**
         * Binds the operations to the notes authority and to the account-scoped folder URI used
         * for every insert.
         */
        public NotesFolderOperations(String accountName, long accountColor) {
            super(accountName, "com.rentebex.eas.providers.notes", uriWithAccount(accountName), accountColor);
        }

        @Override
        public boolean hasProvider() {
            return mHasProvider;
        }

        @Override
        public void setHasProvider(ContentResolver cr) {
            mHasProvider = Utils.hasNotesProvider(cr);
        }

        /**
         * Only types 10 and 17 are accepted; addFolder drops any other type without queuing
         * anything.
         */
        @Override
        protected boolean isValidateFolder(int type) {
            return (type == 10 || type == 17);
        }

        /**
         * Only type 10 counts as the default folder, which decides folder_kind and auto_sync in
         * addFolder.
         */
        @Override
        protected boolean isDefaultFolder(int type) {
            return (type == 10);
        }

        /**
         * Restores folders only when the account has none locally; a null cursor counts as not
         * empty, so restore is then skipped.
         */
        public static void restore(Context context, long accountId, String accountName) {
            if (isEmptyLocalFolder(context, accountName)) {
                restoreFolders(context, accountId, accountName);
            }
        }

        /**
         * Queues one insert and writes nothing until execute runs. For example, type 17 passes
         * validation, is not default, and gets folder_kind 73 and auto_sync 0, while type 10 gets
         * 72 and 1.
         */
        @Override
        public void addFolder(int type, String serverId, String parentId, String displayName) {

            if (!isValidateFolder(type) || !hasProvider()) {
                return;
            }

            long color = getColor();
            Uri uri = getUri();

            ContentValues values = new ContentValues();
            values.put("folder_id", serverId);
            values.put("parent_id", parentId);
            values.put("display_name", displayName);
            values.put("color", color);
            values.put("folder_type", type);
            if (isDefaultFolder(type)) {
                values.put("folder_kind", 72);
                values.put("auto_sync", 1);
            } else {
                values.put("folder_kind", 73);
                values.put("auto_sync", 0);
            }

            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
            builder.withValues(values);
            add(builder.build());
        }


        /**
         * Counts the account's folder rows with a count(*) projection; true only when a row comes
         * back with count 0.
         */
        private static boolean isEmptyLocalFolder(Context context, String accountName) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(uriWithAccount(accountName),
                    new String[] {
                            "count(*)"
                    },
                    NOTES_FOLDERS_SELECTION,
                    new String[] {
                            accountName,
                            "com.android.exchange",
                    }, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int count = cursor.getInt(0);
                        return (count == 0);
                    }
                } finally {
                    cursor.close();
                }
            }
            return false;
        }

        /**
         * Rebuilds folder rows from the account's mailboxes of types 72 and 73. When at least one
         * exists, existing notes are wiped, each mailbox is queued as a folder, and an "_id in
         * (…)" selection such as "_id in (4,9)" is built from the mailbox ids. Only after the
         * inserts succeed are those mailboxes' sync keys reset to "0".
         */
        private static void restoreFolders(Context context, long accountId, String accountName) {
            ContentResolver cr = context.getContentResolver();

            int color = new AccountServiceProxy(context).getAccountColor(accountId);
            NotesFolderOperations operation = new NotesFolderOperations(accountName, color);
            operation.setHasProvider(cr);

            Cursor c = cr.query(Mailbox.CONTENT_URI,
                    new String[] {
                            "_id",
                            "displayName",
                            "serverId",
                            "parentServerId",
                            "type"
                    },
                    "accountKey=? AND type in (72,73)", new String[] {
                            String.valueOf(accountId)
                    },
                    null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        // Notes are wiped only once there is at least one mailbox to rebuild the
                        // folders from.
                        NotesJobSyncAdapter.wipeAll(context, accountName);

                        StringBuilder sb = new StringBuilder();
                        sb.append("_id").append(" in (");

                        // Puts a comma before every id except the first, so two mailboxes 4 and 9
                        // give "4,9".
                        boolean bFirst = true;
                        do {
                            long mailboxId = c.getLong(0);
                            String displayName = c.getString(1);
                            String serverId = c.getString(2);
                            String parentServerId = c.getString(3);
                            int type = c.getInt(4);
                            // Map mailbox types to notes folder types
                            if (type == 72) {
                                type = 10;
                            } else if (type == 73) {
                                type = 17;
                            }

                            if (!bFirst) {
                                sb.append(',');
                            } else {
                                bFirst = false;
                            }
                            sb.append(mailboxId);

                            operation.addFolder(type, serverId, parentServerId, displayName);
                        } while (c.moveToNext());
                        sb.append(')');

                        // The sync keys are reset only when the folder batch applied, so a failed
                        // restore leaves the mailboxes' keys untouched.
                        if (operation.execute(context)) {
                            String selection = sb.toString();
                            ContentValues values = new ContentValues();
                            values.put("syncKey", "0");
                            cr.update(Mailbox.CONTENT_URI, values, selection, null);
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }

    }

    /**
     * Ordered list of provider operations applied as one batch by execute; as an inner class it
     * reads the enclosing adapter's account, service and context.
     */
    class NotesOperations extends ArrayList<ContentProviderOperation> {

        private static final long serialVersionUID = 1L;
        public int mCount = 0;

        /**
         * Matches a note by its server id and the server id of its folder.
         */
        private static final String SELECTION_NOTE = "item_id=? AND folder_id=?";

        private Uri uriWithAccountAndIsSyncAdapter(Uri uri) {
            uri = uri.buildUpon()
                    .appendQueryParameter("account_name", mAccount.mEmailAddress)
                    .appendQueryParameter("account_type", "com.android.exchange")
                    .appendQueryParameter("SERVER", "1")
                    .build();
            return uri;
        }

        /**
         * Queues a delete of the note with this server id in this folder.
         */
        public void deleteNote(String serverId, String mailboxId) {
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newDelete(
                            uriWithAccountAndIsSyncAdapter(EasNotes.Notes.CONTENT_SERVER_URI));
            builder.withSelection(SELECTION_NOTE,
                    new String[] {
                            serverId, mailboxId
                    });
            this.add(builder.build());
        }

        /**
         * Queues an update of the matching note; only the columns present in values are written.
         */
        public void updateNote(String serverId, String mailboxId, ContentValues values) {
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newUpdate(
                            uriWithAccountAndIsSyncAdapter(EasNotes.Notes.CONTENT_SERVER_URI));
            builder.withSelection(SELECTION_NOTE,
                    new String[] {
                            serverId, mailboxId
                    });
            builder.withValues(values);
            this.add(builder.build());
        }

        /**
         * Puts item_id and folder_id into the caller's values before queuing the insert, so that
         * object is changed by this call.
         */
        public void newNote(String serverId, String mailboxId, ContentValues values) {

            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newInsert(
                            uriWithAccountAndIsSyncAdapter(EasNotes.Notes.CONTENT_SERVER_URI));

            values.put("item_id", serverId);
            values.put("folder_id", mailboxId);

            builder.withValues(values);
            this.add(builder.build());
        }


        /**
         * Applies the batch while holding the service's synchronizer. It returns false both for an
         * empty batch and for a logged remote or batch failure, so callers check isEmpty first to
         * tell the two apart.
         */
        public boolean execute() {
            synchronized (mService.getSynchronizer()) {
                try {
                    if (isEmpty()) {
                        return false;
                    }
                    Email.i(mContext, TAG, "Executing " + size() + " CPO's");
                    ContentResolver cr = mContext.getContentResolver();
                    cr.applyBatch("com.rentebex.eas.providers.notes", this);
                    return true;
                } catch (final RemoteException e) {
                    Log.e(TAG, "problem inserting event during server update", e);
                } catch (final OperationApplicationException e) {
                    Log.e(TAG, "problem inserting event during server update", e);
                }
            }
            return false;
        }
    }

    private class EasNotesSyncParser extends AbstractJobSyncParser {

        /**
         * One batch per parser, so it gathers every change from a single parse call until commit.
         */
        private NotesOperations mOps = new NotesOperations();

        public EasNotesSyncParser(SyncElement topLevelElement,
                AbstractJobSyncAdapter adapter) throws IOException {
            super(topLevelElement, adapter);
        }

        /**
         * Turns server data into column values and queues an insert or, when bUpdate is set, an
         * update; null data queues nothing. Categories are joined with newlines and trimmed, so
         * "Work" and "Home" become "Work\nHome". A date that fails to parse, or is absent, becomes
         * the current time. A body element with no data stores a null body, and body_truncated is
         * 1 only when a truncated element is present.
         */
        public void addNote(String serverId, String mailboxId, ApplicationDataElement data,
                NotesOperations ops, boolean bUpdate) {

            if (data == null) {
                return;
            }
            ContentValues cv = new ContentValues();

            if (data.mNotes != null) {
                ApplicationDataElement.NotesProperties notes = data.mNotes;
                // Categories
                if (notes.mCategories != null && notes.mCategories.mCategory != null) {
                    StringBuffer sb = new StringBuffer();
                    for (CategoryElement e : notes.mCategories.mCategory) {
                        sb.append(e.value());
                        sb.append("\n");
                    }
                    cv.put("categories", sb.toString().trim());
                }

                if (notes.mSubject != null) {
                    cv.put("subject", notes.mSubject.value());
                }

                if (notes.mLastModifiedDate != null) {
                    long lastModifiedDate = 0L;
                    try {
                        Time time = new Time();
                        time.parse(notes.mLastModifiedDate.value());
                        lastModifiedDate = time.toMillis(true);
                    } catch (RuntimeException e) {
                        lastModifiedDate = System.currentTimeMillis();
                    }
                    cv.put("last_modified_date", lastModifiedDate);
                } else {
                    Date date = new Date(System.currentTimeMillis());
                    cv.put("last_modified_date", date.getTime());
                }
            }

            if (data.mBody != null) {
                if (data.mBody.mData != null) {
                    cv.put("body", data.mBody.mData.value());
                } else {
                    cv.putNull("body");
                }

                if (data.mBody.mType != null) {
                    cv.put("body_type", data.mBody.mType.enumValue());
                }

                if (data.mBody.mEstimatedDataSize != null) {
                    cv.put("estimated_size", data.mBody.mEstimatedDataSize.value());
                }

                cv.put("body_truncated", (data.mBody.mTruncated != null ? 1 : 0));
            }

            if (data.mNativeBodyType != null) {
                cv.put("native_body_type", data.mNativeBodyType.enumValue());
            }

            if (bUpdate == false) {
                ops.newNote(serverId, mailboxId, cv);
            } else {
                ops.updateNote(serverId, mailboxId, cv);
            }
        }

        /**
         * Increments the change count once per call, not once per item; entries without a server
         * id or without notes data are skipped.
         */
        @Override
        public void commandAdds(AddElement[] adds) throws IOException {
            NotesJobSyncAdapter.this.incrementChangeCount();

            for (AddElement add : adds) {
                if (add == null || add.mServerId == null) {
                    continue;
                }

                ApplicationDataElement data = add.mApplicationData;
                String serverId = add.mServerId.value();

                if (data != null && data.mNotes != null) {
                    addNote(serverId, mMailbox.mServerId, data, mOps, false);
                }
            }
        }

        /**
         * Each delete is queued against this folder by server id.
         */
        @Override
        public void commandDeletes(DeleteElement[] deletes) throws IOException {
            NotesJobSyncAdapter.this.incrementChangeCount();

            for (DeleteElement delete : deletes) {
                if (delete == null || delete.mServerId == null) {
                    continue;
                }
                String serverId = delete.mServerId.value();
                mOps.deleteNote(serverId, mMailbox.mServerId);
            }
        }

        /**
         * Soft deletes are handled the same way as deletes and remove the local note.
         */
        @Override
        public void commandSoftDeletes(SoftDeleteElement[] deletes) throws IOException {
            NotesJobSyncAdapter.this.incrementChangeCount();

            for (SoftDeleteElement delete : deletes) {
                if (delete == null || delete.mServerId == null) {
                    continue;
                }
                String serverId = delete.mServerId.value();
                mOps.deleteNote(serverId, mMailbox.mServerId);
            }
        }

        /**
         * Changes are queued as updates matched by server id and folder; entries lacking notes
         * data are skipped.
         */
        @Override
        public void commandChanges(ChangeElement[] changes) throws IOException {
            NotesJobSyncAdapter.this.incrementChangeCount();

            for (ChangeElement change : changes) {
                if (change == null || change.mServerId == null) {
                    continue;
                }
                ApplicationDataElement data = change.mApplicationData;
                String serverId = change.mServerId.value();

                if (data != null && data.mNotes != null) {
                    addNote(serverId, mMailbox.mServerId, data, mOps, true);
                }
            }
        }

        /**
         * On success, the client id, which is the local _id, addresses the row, and the update
         * stores the server id and clears sync_dirty; a non-numeric client id makes Long.valueOf
         * throw. On a retry status the id leaves the upload list so the note stays dirty. Any
         * other status leaves the id in the list, so commit clears its flag as well.
         */
        @Override
        public void responseAdds(AddElement[] added) throws IOException {
            if (added != null) {
                for (AddElement add : added) {
                    StatusElement status = add.getStatus();
                    if (status == StatusElement.SUCCESS &&
                            add.mServerId != null &&
                            add.mClientId != null) {

                        String clientId = add.mClientId.value();
                        String serverId = add.mServerId.value();

                        ContentValues cv = new ContentValues();
                        cv.put("item_id", serverId);
                        cv.put("sync_dirty", 0);
                        mOps.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(
                                EasNotes.Notes.CONTENT_SERVER_URI,
                                Long.valueOf(clientId)))
                                .withValues(cv)
                                .build());
                    } else if (isUploadToRetry(status) && add.mClientId != null) {
                        // The note stays dirty and goes again at the next sync.
                        mUploadedIdList.remove(Long.valueOf(add.mClientId.value()));
                    }
                }
            }
        }

        @Override
        public void responseDeletes(DeleteElement[] deletes) throws IOException {

        }

        @Override
        public void responseSoftDeletes(SoftDeleteElement[] deletes) throws IOException {

        }

        /**
         * For a retry status, looks up local rows by item_id alone, without a folder filter, and
         * removes each one from the upload list so commit leaves it dirty.
         */
        @Override
        public void responseUpdates(ChangeElement[] changed) throws IOException {
            if (changed != null) {
                for (ChangeElement change : changed) {
                    StatusElement status = change.getStatus();
                    if (isUploadToRetry(status) && change.mServerId != null) {
                        // As for an add: the note stays dirty for the next sync.
                        Cursor c = mContentResolver.query(EasNotes.Notes.CONTENT_SERVER_URI,
                                new String[] {"_id"}, "item_id=?",
                                new String[] {change.mServerId.value()}, null);
                        while (c != null && c.moveToNext()) {
                            mUploadedIdList.remove(Long.valueOf(c.getLong(0)));
                        }
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            }
        }

        /**
         * Runs after the response has been parsed; the dirty-flag updates and deletes go through
         * the resolver one row at a time, outside the batch.
         */
        @Override
        public void commit() throws IOException {
            Email.i(mContext, TAG, "Notes SyncKey saved as: " + mMailbox.mSyncKey);
            // Queued operations run first. A failed batch fails the sync, so that the sync key is
            // not saved past the server's changes; dirty flags and deletes below wait for it.
            if (!mOps.isEmpty() && !mOps.execute()) {
                throw new IOException("Failed to apply notes changes");
            }

            // Clear the dirty flag of uploaded notes
            if (NotesJobSyncAdapter.this.mUploadedIdList.isEmpty() == false) {
                ContentValues cv = new ContentValues();
                cv.put("sync_dirty", 0);

                for (long id : NotesJobSyncAdapter.this.mUploadedIdList) {
                    mContentResolver.update(ContentUris.withAppendedId(EasNotes.Notes.CONTENT_SERVER_URI, id),
                            cv, null, null);
                }
            }

            // Remove notes whose deletion was sent to the server
            if (NotesJobSyncAdapter.this.mDeletedIdList.isEmpty() == false) {
                for (long id : NotesJobSyncAdapter.this.mDeletedIdList) {
                    mContentResolver.delete(
                            ContentUris.withAppendedId(EasNotes.Notes.CONTENT_SERVER_URI, id), null, null);
                }
            }
        }
    }
}
