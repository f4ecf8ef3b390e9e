/*
 * Answers read-only queries for directory entries. query matches the URI to one of three forms and
 * takes the account id, the search filter and an optional start and end from its path. It asks
 * EasSyncService.searchGal for that range and copies each returned GalData into a MatrixCursor
 * row. Each column is looked up by name in GAL_DEFAULT_PROJECTION and read through GAL_DATA_KEYS
 * at the same index. Every write call throws, and getType gives null.
 */
package com.rentebex.eas.engine.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.android.emailcommon.eas.EasSchema;
import com.android.emailcommon.provider.Account;
import com.rentebex.eas.engine.EasSyncService;

import java.util.Arrays;
import java.util.List;

/**
 * The global address list of an EAS account, searched on the server (EasSchema.GAL):
 * gal/account id/filter, gal_with_range/account id/filter/start/end and
 * gal_with_default_account/filter. Columns are those of GAL_DEFAULT_PROJECTION.
 */
public final class EasGalProvider extends ContentProvider {
    public static final String AUTHORITY = "com.rentebex.eas.provider";

    private static final int GAL = 0;
    private static final int GAL_WITH_RANGE = 1;
    private static final int GAL_WITH_DEFAULT_ACCOUNT = 2;
    /**
     * End of the range when the URI carries none; start is then 0.
     */
    private static final int DEFAULT_RANGE_END = 19;

    /**
     * '#' matches only digits and '*' any one segment, so the segments parsed below are digit
     * strings; a number too large for int or long still throws NumberFormatException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(AUTHORITY, "gal/#/*", GAL);
        sUriMatcher.addURI(AUTHORITY, "gal_with_range/#/*/#/#", GAL_WITH_RANGE);
        sUriMatcher.addURI(AUTHORITY, "gal_with_default_account/*", GAL_WITH_DEFAULT_ACCOUNT);
    }

    /** The GalResult.GalData key of each column of GAL_DEFAULT_PROJECTION. */
    private static final String[] GAL_DATA_KEYS = { "_id", "displayName", "emailAddress", "alias",
            "company", "firstName", "homePhone", "mobilePhone", "lastName", "office", "workPhone",
            "title" };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> segments = uri.getPathSegments();
        long accountId;
        String filter;
        int start = 0;
        int end = DEFAULT_RANGE_END;
        switch (sUriMatcher.match(uri)) {
            // The range form parses start and end, then falls through to share the account and
            // filter parsing of GAL; e.g. gal_with_range/5/smith/0/49 gives account 5, filter
            // smith, start 0, end 49.
            case GAL_WITH_RANGE:
                start = Integer.parseInt(segments.get(3));
                end = Integer.parseInt(segments.get(4));
                // fall through
            case GAL:
                accountId = Long.parseLong(segments.get(1));
                filter = segments.get(2);
                break;
            case GAL_WITH_DEFAULT_ACCOUNT:
                accountId = Account.getDefaultAccountId(getContext());
                filter = segments.get(1);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A null projection means every default column.
        String[] columns = projection != null ? projection : EasSchema.GAL.GAL_DEFAULT_PROJECTION;
        List<String> names = Arrays.asList(EasSchema.GAL.GAL_DEFAULT_PROJECTION);
        MatrixCursor cursor = new MatrixCursor(columns);
        GalResult result = EasSyncService.searchGal(getContext(), accountId, filter, start, end);
        // No result gives an empty cursor that still has the requested columns.
        if (result == null) return cursor;
        for (GalResult.GalData data : result.galData) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // The two arrays must stay parallel: GAL_DATA_KEYS[k] is the key for
                // GAL_DEFAULT_PROJECTION[k]. A requested column that is not in the default
                // projection gets null.
                int k = names.indexOf(columns[i]);
                row[i] = k < 0 ? null : data.get(GAL_DATA_KEYS[k]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
