/*
 * Base of the stand-ins for the PIM providers of other apps that the EAS engine writes to (test
 * stand-ins): an in-memory SQLite table per first path segment, "/<table>/<id>" for one row. A
 * write without the sync adapter's query parameter marks the row dirty, as a user's edit would.
 */
package com.rentebex.eas.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class TableProvider extends ContentProvider {
    private final String mSyncParam;
    private final String mDirtyColumn;
    private final String[] mTables;
    private SQLiteDatabase mDb;

    /** tables: "name (columns)"; a table with account_name takes the account from the URI. */
    protected TableProvider(String syncParam, String dirtyColumn, String... tables) {
        mSyncParam = syncParam;
        mDirtyColumn = dirtyColumn;
        mTables = tables;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String t : mTables) mDb.execSQL("create table " + t);
        return true;
    }

    /** What a query on the table reads (a view may add columns of other tables). */
    protected String source(String table) {
        return table;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() < 2 ? selection : "_id=" + ContentUris.parseId(uri);
    }

    private ContentValues values(Uri uri, ContentValues in, boolean insert) {
        ContentValues cv = new ContentValues(in);
        String table = table(uri);
        for (String t : mTables) {
            if (insert && t.startsWith(table + " ") && t.contains("account_name")
                    && !cv.containsKey("account_name")) {
                cv.put("account_name", uri.getQueryParameter("account_name"));
                cv.put("account_type", uri.getQueryParameter("account_type"));
            }
            if (t.startsWith(table + " ") && t.contains(mDirtyColumn + " ")
                    && uri.getQueryParameter(mSyncParam) == null) {
                cv.put(mDirtyColumn, 1);
            }
        }
        return cv;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return mDb.query(source(table(uri)), projection, where(uri, selection), args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(),
                mDb.insertOrThrow(table(uri), null, values(uri, cv, true)));
    }

    @Override
    public int update(Uri uri, ContentValues cv, String selection, String[] args) {
        return mDb.update(table(uri), values(uri, cv, false), where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mDb.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + table(uri);
    }
}
