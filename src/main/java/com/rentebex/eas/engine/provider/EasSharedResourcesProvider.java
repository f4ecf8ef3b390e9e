/*
 * Stores shared-resource rows in one local SQLite table, keyed by the owning account, and also
 * answers a folder-listing query whose rows come from the server instead of the table. Writes
 * arrive through the base class's insert, update and delete hooks, and all of them route on the
 * same UriMatcher codes. Table queries use a strict query builder. The folder URI calls
 * EasSyncService and wraps its result in an in-memory cursor that carries status extras. At
 * startup, and after every account change, rows whose account is no longer on the device are
 * deleted.
 */
package com.rentebex.eas.engine.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.EasSharedResources;
import android.text.TextUtils;

import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.job.JobSearchSharedResources;

import java.util.ArrayList;
import java.util.HashSet;

public final class EasSharedResourcesProvider extends SQLiteContentProvider
        implements OnAccountsUpdateListener {
    public static final String TAG = "EasSharedResourcesProvider";
    public static final String EAS_SHARED_RESOURCES_TABLE = "shared_resources";
    public static final String AUTHORITY = "com.rentebex.eas.providers.sharedresources";

    private static final int DB_VERSION = 1;


    /**
     * Match codes are offset from a base value. A URI that fits no pattern gets NO_MATCH (-1) and
     * falls into each switch's default branch.
     */
    private static final int SHARED_RESOURCES_BASE = 100;
    private static final int SHARED_RESOURCES = SHARED_RESOURCES_BASE + 1;
    private static final int SHARED_RESOURCES_ID = SHARED_RESOURCES_BASE + 2;
    private static final int SHARED_RESOURCES_FOLDER = SHARED_RESOURCES_BASE + 3;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // The "#" pattern matches only a numeric segment, so "shared_resources/abc" is NO_MATCH.
        // The folder path has no table behind it. Only query() serves it, and getType() throws for
        // it.
        sUriMatcher.addURI(AUTHORITY, EAS_SHARED_RESOURCES_TABLE, SHARED_RESOURCES);
        sUriMatcher.addURI(AUTHORITY, EAS_SHARED_RESOURCES_TABLE + "/#", SHARED_RESOURCES_ID);
        sUriMatcher.addURI(AUTHORITY, "shared_resources_folder", SHARED_RESOURCES_FOLDER);

    }
    /**
     * The listener is registered with a null handler and with false, so it is not fired at
     * registration. The explicit call that follows does the first cleanup pass when the provider
     * starts.
     */
    protected void verifyAccounts() {
        AccountManager accountManager = AccountManager.get(getContext());
        accountManager.addOnAccountsUpdatedListener(this, null, false);
        onAccountsUpdated(AccountManager.get(getContext()).getAccounts());
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        // Every pass compares the device's current account list with the distinct accounts stored
        // in the table.
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        if (db == null) return;
        // Collect all currently existing accounts
        HashSet<Account> easAccountList = new HashSet<Account>();
        for (Account account: accounts) {
            // Each account is copied as a new Account from its name and type, so set membership
            // below compares only those two fields.
            easAccountList.add(new Account(account.name, account.type));
        }
        // Find stored accounts that no longer exist
        ArrayList<Account> deletedAccounts = new ArrayList<Account>();
        // The scan and the deletes share one transaction, so a failure partway through leaves the
        // table unchanged.
        db.beginTransaction();
        try {
            for (String tableName: new String[] {EAS_SHARED_RESOURCES_TABLE}) {
                Cursor c = db.rawQuery("SELECT DISTINCT account_name,account_type from " +
                        tableName, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            do {
                                // Rows with a null name or type are ignored. In a do-while loop,
                                // continue jumps to the condition, so moveToNext() still advances
                                // the cursor.
                                if (c.getString(0) == null || c.getString(1) == null) continue;
                                Account a =
                                    new Account(c.getString(0), c.getString(1));
                                if (!easAccountList.contains(a)) {
                                    deletedAccounts.add(a);
                                }
                            } while (c.moveToNext());
                        }
                    } finally {
                        c.close();
                    }
                }
            }
            // For each deleted account, remove the rows associated with that account
            for (Account a: deletedAccounts) {
                // For example, if rows are stored for account A of type T and the device no longer
                // lists A/T, every row matching that name and type is removed.
                db.delete(EAS_SHARED_RESOURCES_TABLE, "account_name= ? AND account_type= ?",
                        new String[] {a.name, a.type});
            }
            // Without this call, endTransaction() rolls back every delete made above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public boolean onCreate() {
        super.onCreate();
        // Runs after the base setup because onAccountsUpdated() needs getDatabaseHelper() to open
        // the database.
        verifyAccounts();
        return true;
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper(final Context context) {
        // onUpgrade does nothing, so raising DB_VERSION would leave an existing table with its old
        // columns.
        return new DbHelper(context, "shared_resources.db", null, DB_VERSION);
    }

    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        // A null values argument is replaced by an empty set, so the insert call never receives
        // null.
        values = values != null ? values : new ContentValues();
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        Uri resultUri = null;
        long id = -1;
        boolean noNotify = false;

        // Only the collection URI inserts. Any other URI leaves id at -1, and the method returns
        // null.
        switch (sUriMatcher.match(uri)) {
            case SHARED_RESOURCES:
                id = db.insert(EAS_SHARED_RESOURCES_TABLE, null, values);
                break;
            default:
                break;
        }
        // db.insert returns -1 on failure, and AUTOINCREMENT row ids start at 1. For example, id 7
        // yields ".../shared_resources/7".
        if (id > 0 && !noNotify) {
        	resultUri = ContentUris.withAppendedId(uri, id);
        }

        return resultUri;
    }

    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        int result = -1;
        switch (sUriMatcher.match(uri)) {
            case SHARED_RESOURCES:
            	result = db.update(EAS_SHARED_RESOURCES_TABLE, values, selection, selectionArgs);
                break;
            case SHARED_RESOURCES_ID:
                // Segment 0 is "shared_resources" and segment 1 is the id, which the "#" pattern
                // guarantees is numeric.
                String id = uri.getPathSegments().get(1);
                // For example, id 5 with selection "load_status=?" gives "_id=5 AND
                // (load_status=?)". The parentheses keep an OR in the caller's selection from
                // escaping the id filter.
                String finalSelection =
                        "_id=" + id +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                result = db.update(EAS_SHARED_RESOURCES_TABLE, values, finalSelection, selectionArgs);
            	break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified only when at least one row changed.
        if (result > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        int result = -1;
        switch (sUriMatcher.match(uri)) {
            case SHARED_RESOURCES:
            	result = db.delete(EAS_SHARED_RESOURCES_TABLE, selection, selectionArgs);
                break;
            case SHARED_RESOURCES_ID:
                String id = uri.getPathSegments().get(1);
                String finalSelection =
                        "_id=" + id +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
            	result = db.delete(EAS_SHARED_RESOURCES_TABLE, finalSelection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Unlike update, delete notifies observers even when zero rows were removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    protected void notifyChange(Uri uri, boolean callerIsSyncAdapter) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    protected Uri getApplyBatchUri() {
        return EasSharedResources.SharedResources.CONTENT_URI;
    }


    /**
     * Creates the table on first open. Only the account_name and account_type columns are read
     * elsewhere in this provider.
     */
    public static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        private void createAllObjects(SQLiteDatabase db) {
            // The account columns are NOT NULL, and onAccountsUpdated relies on them to find
            // orphaned rows. is_folder, file_size and the load fields default to 0.
            String sqlSharedResources = "CREATE TABLE " + EAS_SHARED_RESOURCES_TABLE + " (" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "account_name TEXT NOT NULL, " +
                "account_type TEXT NOT NULL, " +
                "account_id TEXT NOT NULL, " +
                "message_id TEXT, " +
                "is_folder INTEGER DEFAULT 0, " +
                "file_content_type TEXT, " +
                "display_name TEXT, " +
                "path_link TEXT NOT NULL, " +
                "path_download TEXT, " +
                "file_size INTEGER DEFAULT 0, " +
                "time_download INTEGER, " +
                "time_server_create TEXT, " +
                "time_server_modify TEXT, " +
                "load_status INTEGER DEFAULT 0, " +
                "load_error_code INTEGER DEFAULT 0);";
            db.execSQL(sqlSharedResources);

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllObjects(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

    }
    @Override
    public String getType(Uri uri) {
        // The folder URI has no MIME type here and throws like an unknown URI.
        int match = sUriMatcher.match(uri);
        String value = null;
        switch (match) {
            case SHARED_RESOURCES:
            	value = "vnd.android.cursor.dir/vnd.com.rentebex.eas.providers.sharedresources.shared_resources";
                break;
            case SHARED_RESOURCES_ID:
            	value = "vnd.android.cursor.item/vnd.com.rentebex.eas.providers.sharedresources.shared_resources";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return value;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {

        Cursor c;

        SQLiteDatabase db;
        db = getDatabaseHelper().getReadableDatabase();

        SQLiteQueryBuilder qb;
        qb = new SQLiteQueryBuilder();
        // Strict mode makes the builder check the caller's selection when it builds the query.
        qb.setStrict(true);
        c = null;

        String tableToQuery = null;

        int match = sUriMatcher.match(uri);

        switch (match) {
        case SHARED_RESOURCES:
        	tableToQuery = EAS_SHARED_RESOURCES_TABLE;
            qb.setTables(tableToQuery);
            break;
            case SHARED_RESOURCES_ID:
            	tableToQuery = EAS_SHARED_RESOURCES_TABLE;
                // parseId reads the last path segment, which for this pattern is the numeric id.
                long id = ContentUris.parseId(uri);
                qb.setTables(tableToQuery);
                // The builder ANDs this fixed clause with any selection the caller passes.
                qb.appendWhere("_id=" + id);
                break;

        case SHARED_RESOURCES_FOLDER:
            // Each parameter is read with getQueryParameter() below, which returns null when the
            // key is absent.
            String accountId = getQueryParameter(uri, "account_id");
            String serverUrl = getQueryParameter(uri, "server_path");
            String userName = getQueryParameter(uri, "user_id");
            String password = getQueryParameter(uri, "password");
            long accountKey;
            try {
                // A missing account_id reaches parseLong as null, which throws
                // NumberFormatException, so the query returns null just as it does for a
                // non-numeric value.
                accountKey = Long.parseLong(accountId);
            } catch (NumberFormatException e) {
                return null;
            }
            SharedResourcesFolderResult result = EasSyncService.doLoadSharedResourcesFoler(
                    getContext(),
                    accountKey, userName, password, serverUrl);

            // This branch returns directly and never reaches the table query below.
            c = buildSharedResourcesFolderCursor(projection, result);
            return c;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Any exception from the query is printed, and the method then returns null.
        if (db != null) {
        	try {
        		c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        		if (c != null) {
        			// Ties the cursor to change notifications sent for this URI, such as those
        			// sent by update and delete.
        			c.setNotificationUri(getContext().getContentResolver(), uri);
        		}
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
        }


        return c;
    }

    /**
     * Scans the still-encoded query for the key followed directly by '=' and decodes the value.
     * The key can also match inside a longer name: with "xaccount_id=3&account_id=9", key
     * "account_id" is found at index 1 and "3" is returned.
     */
    static String getQueryParameter(final Uri uri, final String key) {
        String query = uri.getEncodedQuery();
        if (query == null) {
          return null;
        }

        int queryLength = query.length();
        int keyLength = key.length();
        int found = 0;

        // Find the first occurrence of the key that is directly followed by '='
        do {
          found = query.indexOf(key, found);
          if (found == -1) {
            return null;
          }
          // found now points just past the key. If that is the end of the query, no '=' can
          // follow, so there is no value.
          found += keyLength;
          if (found == queryLength) {
            return null;
          }
        } while (query.charAt(found) != '=');

        found++;
        // The value runs to the next '&', or to the end of the query. "k=" yields an empty string.
        int nextIndexOfAnd = query.indexOf('&', found);
        String value;
        if (nextIndexOfAnd == -1) {
          value = query.substring(found);
        } else {
          value = query.substring(found, nextIndexOfAnd);
        }
        // Uri.decode turns percent escapes into characters, after the '&' boundary has already
        // been found on the encoded text.
        return Uri.decode(value);
    }

    private MatrixCursorExtras buildSharedResourcesFolderCursor(String[] projection,
            SharedResourcesFolderResult result) {
        // A null result gives a null cursor, which query() returns as is.
        if (result == null) {
            return null;
        }
        int pIsFolder = -1;
        int pPathLink = -1;
        int pDisplayName = -1;
        int pFileContentType = -1;
        int pFileSize = -1;
        int pTimeServerCreate = -1;
        int pTimeServerModify = -1;
        int pIsHidden = -1;
        // A null projection selects all eight folder columns. is_hidden exists only in this
        // cursor, not in the table schema.
        if (projection == null) {
            projection = new String[8];
            projection[0] = "is_folder";
            projection[1] = "path_link";
            projection[2] = "display_name";
            projection[3] = "file_content_type";
            projection[4] = "file_size";
            projection[5] = "time_server_create";
            projection[6] = "time_server_modify";
            projection[7] = "is_hidden";
        }

        // Records the position of each known column. Unknown names stay in the cursor but are
        // never filled, so they read as null. If a name is repeated, only its last position is
        // filled.
        for (int i = 0 ; i < projection.length ; i++) {
            String pcolumn = projection[i];
            if ("is_folder".equals(pcolumn)) {
                pIsFolder = i;
            } else if ("path_link".equals(pcolumn)) {
                pPathLink = i;
            } else if ("display_name".equals(pcolumn)) {
                pDisplayName = i;
            } else if ("file_content_type".equals(pcolumn)) {
                pFileContentType = i;
            } else if ("file_size".equals(pcolumn)) {
                pFileSize = i;
            } else if ("time_server_create".equals(pcolumn)) {
                pTimeServerCreate = i;
            } else if ("time_server_modify".equals(pcolumn)) {
                pTimeServerModify = i;
            } else if ("is_hidden".equals(pcolumn)) {
                pIsHidden = i;
            }
        }

        MatrixCursorExtras c = new MatrixCursorExtras(projection);
        // A failed result still produces a cursor, with no rows but with status extras.
        if (result.isSuccess()) {
            // One array is reused for every row. addRow copies the values into the cursor's own
            // storage, so overwriting them for the next item is harmless.
            Object[] values = new Object[projection.length];
            ArrayList<JobSearchSharedResources.SearchResultData> resultList = result.getResult();
            if (resultList != null) {
                for (JobSearchSharedResources.SearchResultData data : resultList) {
                    if (pIsFolder >= 0)
                    values[pIsFolder] = data.isFolder;
                    if (pPathLink >= 0)
                    values[pPathLink] = data.linkId;
                    if (pDisplayName >= 0)
                    values[pDisplayName] = data.displayName;
                    if (pFileSize >= 0)
                    values[pFileSize] = data.fileSize;
                    if (pFileContentType >= 0)
                    values[pFileContentType] = data.contentType;
                    if (pTimeServerCreate >= 0)
                    values[pTimeServerCreate] = data.createTime;
                    if (pTimeServerModify >= 0)
                    values[pTimeServerModify] = data.modifyTime;
                    if (pIsHidden >= 0)
                    values[pIsHidden] = data.isHidden;

                    c.addRow(values);

                }
            }
        }
        // Callers read the status and error code through getExtras(), including when the listing
        // failed.
        Bundle extras = new Bundle();
        extras.putInt("com.rentebex.eas.provider.sharedresources.STATUS", result.getStatus());
        extras.putInt("com.rentebex.eas.provider.sharedresources.ERROR_CODE", result.getErrorCode());
        c.setExtras(extras);
        return c;
    }
    /**
     * Holds an extras bundle on the cursor itself, so getExtras() returns the bundle set by
     * buildSharedResourcesFolderCursor.
     */
    private static class MatrixCursorExtras extends MatrixCursor {

        private Bundle mExtras = null;
        public MatrixCursorExtras(String[] columnNames) {
            super(columnNames);
        }

        @Override
        public void setExtras(Bundle extras) {
            mExtras = extras;
        }

        @Override
        public Bundle getExtras() {
            return mExtras;
        }

    }
}
