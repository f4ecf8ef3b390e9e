/*
 * Wraps each write of a subclass's SQLite-backed provider in a transaction and sends change
 * notifications after it ends. insert, update and delete open the writable database and call the
 * matching *InTransaction method; they notify only when something changed. bulkInsert and
 * applyBatch run many writes in one transaction with yields and notify once with isBatch true.
 * onCreate must run before any write, since it fetches the helper that the writes use.
 */
package com.rentebex.eas.engine.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A content provider over one SQLite database whose writes each run in a transaction; a batch
 * runs in one transaction and notifies once, on getApplyBatchUri().
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database is opened on the first write through
        // getWritableDatabase.
        mOpenHelper = getDatabaseHelper(getContext());
        return true;
    }

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    public SQLiteOpenHelper getDatabaseHelper() {
        return mOpenHelper;
    }

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    protected abstract void notifyChange(Uri uri, boolean isBatch);

    protected abstract Uri getApplyBatchUri();

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Uri result;
        // If insertInTransaction throws, setTransactionSuccessful is skipped, endTransaction rolls
        // back and the exception propagates with no notification.
        db.beginTransaction();
        try {
            result = insertInTransaction(uri, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The notification comes after endTransaction so observers see committed rows; a null URI
        // means nothing was inserted.
        if (result != null) {
            notifyChange(uri, false);
        }
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                insertInTransaction(uri, v);
                // Lets waiting threads use the database between rows; SQLite commits the rows
                // written so far when it yields, so a later failure rolls back only the rows after
                // the last yield.
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notifies and returns values.length whatever each insert returned.
        notifyChange(uri, true);
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = updateInTransaction(uri, values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri, false);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = deleteInTransaction(uri, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri, false);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        db.beginTransaction();
        try {
            for (int i = 0; i < results.length; i++) {
                ContentProviderOperation op = operations.get(i);
                // Yields only where the operation allows it, and never before the first operation,
                // when nothing has been written.
                if (i > 0 && op.isYieldAllowed()) {
                    db.yieldIfContendedSafely();
                }
                // apply calls back into this provider's insert, update or delete, which nest their
                // own transaction and notifyChange inside this one. results lets later operations
                // refer to earlier results by index.
                results[i] = op.apply(this, results, i);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // One notification covers the whole batch, on the subclass's batch URI rather than on each
        // operation's URI.
        notifyChange(getApplyBatchUri(), true);
        return results;
    }
}
