/*
 * Serves provider icon PNG files from the app's private files directory through openFile,
 * read-only; every table operation throws IllegalArgumentException. A URI gives a provider id
 * directly, a provider id after "provider", or an account id after "account" that SnCDBAdapter
 * maps to its provider id. The last path segment, matched by URI_MATCHER, picks the icon size. A
 * missing file falls back to the same size for a fixed default id. The nested Providers class
 * holds the path pieces and base URIs that clients use to build these URIs.
 */
package com.motorola.hux.sncclient.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.motorola.hux.sncclient.db.SnCDBAdapter;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Content provider whose only working entry point is openFile; onCreate does no setup, so the
 * database is loaded on demand inside openFile.
 */
public class SncProvider extends ContentProvider {
    private static final String TAG = "SncProvider";

    public static final String AUTHORITY = "com.motorola.hux.sncclient.sncprovider";
    private static final boolean DEBUG = true;

    private static final int PROVIDER_LIST_ICON = 1;
    private static final int PROVIDER_MENU_ICON = 2;
    private static final int PROVIDER_STATUS_ICON = 3;
    private static final int PROVIDER_THUMB_ICON = 4;

    /**
     * Index into uri.getPathSegments() of the segment after "providers/image", which is either the
     * numeric id itself or the "provider"/"account" marker.
     */
    private static final int SETUP_PROVIDERID_INDEX = 2;

    static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Twelve patterns map three URI forms times four tails onto four match codes; the "#" wildcard
     * accepts digits only, so a non-numeric id gives NO_MATCH. Example:
     * providers/image/provider/42/_menu.png matches PROVIDER_MENU_ICON.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "providers/image/#/" + Providers.LIST_PATH,
                PROVIDER_LIST_ICON);
        URI_MATCHER.addURI(AUTHORITY, "providers/image/#/" + Providers.MENU_PATH,
                PROVIDER_MENU_ICON);
        URI_MATCHER.addURI(AUTHORITY, "providers/image/#/" + Providers.STATUS_PATH,
                PROVIDER_STATUS_ICON);
        URI_MATCHER.addURI(AUTHORITY, "providers/image/#/" + Providers.THUMB_PATH,
                PROVIDER_THUMB_ICON);
        URI_MATCHER.addURI(AUTHORITY, "providers/image/provider/#/" + Providers.LIST_PATH,
                PROVIDER_LIST_ICON);
        URI_MATCHER.addURI(AUTHORITY, "providers/image/provider/#/" + Providers.MENU_PATH,
                PROVIDER_MENU_ICON);
        URI_MATCHER.addURI(AUTHORITY, "providers/image/provider/#/" + Providers.STATUS_PATH,
                PROVIDER_STATUS_ICON);
        URI_MATCHER.addURI(AUTHORITY, "providers/image/provider/#/" + Providers.THUMB_PATH,
                PROVIDER_THUMB_ICON);
        URI_MATCHER.addURI(AUTHORITY, "providers/image/account/#/" + Providers.LIST_PATH,
                PROVIDER_LIST_ICON);
        URI_MATCHER.addURI(AUTHORITY, "providers/image/account/#/" + Providers.MENU_PATH,
                PROVIDER_MENU_ICON);
        URI_MATCHER.addURI(AUTHORITY, "providers/image/account/#/" + Providers.STATUS_PATH,
                PROVIDER_STATUS_ICON);
        URI_MATCHER.addURI(AUTHORITY, "providers/image/account/#/" + Providers.THUMB_PATH,
                PROVIDER_THUMB_ICON);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The switch holds only a default branch, so every URI, matched or not, ends in
        // IllegalArgumentException; query, getType, delete and update below work the same way.
        switch (URI_MATCHER.match(uri)) {
            default:
                break;
        }
        throw new IllegalArgumentException("insert operation not supported for URI:  "
                + uri.toString());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        switch (URI_MATCHER.match(uri)) {
            default:
                break;
        }

        throw new IllegalArgumentException("query operation not supported for URI:  "
                + uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            default:
                break;
        }

        throw new IllegalArgumentException("getType operation not supported for URI:  "
                + uri.toString());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (URI_MATCHER.match(uri)) {
            default:
                break;
        }
        throw new IllegalArgumentException("delete operation not supported for URI:  "
                + uri.toString());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (URI_MATCHER.match(uri)) {
            default:
                break;
        }

        throw new IllegalArgumentException("update operation not supported for URI:  "
                + uri.toString());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The id is resolved from the raw path before the URI is matched, so the URI needs at
        // least three path segments, and an account id must parse as a long, or these lookups
        // throw first.
        List<String> pathList = uri.getPathSegments();
        String providerPath = pathList.get(SETUP_PROVIDERID_INDEX);
        String providerId = providerPath;

        // For the "provider" and "account" forms the id is the next segment; the bare form uses
        // segment 2 itself. Example: providers/image/account/7/_list.png yields "7", which is then
        // looked up as an account.
        if (Providers.PROVIDER_PATH.equals(providerPath) || Providers.ACCOUNT_PATH.equals(providerPath)) {
            providerId = pathList.get(SETUP_PROVIDERID_INDEX + 1);
            if (Providers.ACCOUNT_PATH.equals(providerPath)) {
                // The account form loads the database with loadDb(null, true) before getProviderId
                // maps the account id to its provider id; a null result is rejected by the check
                // below.
                SnCDBAdapter dbAdapter = SnCDBAdapter.getInstance(getContext());
                dbAdapter.loadDb(null, true);
                long accountId = Long.parseLong(providerId);
                providerId = dbAdapter.getProviderId(accountId);
            }
        }
        if (providerId == null) {
            throw new IllegalArgumentException("Provider Id is null");
        }
        String fileName;
        // The icon file is the id plus a size tail: list and status share the small file, menu
        // uses medium, thumb uses large. Example: id "42" with _menu.png gives "42_medium.png". An
        // unmatched URI throws UnsupportedOperationException here.
        switch (URI_MATCHER.match(uri)) {
            case PROVIDER_LIST_ICON:
                //$FALL-THROUGH$
            case PROVIDER_STATUS_ICON:
                fileName = providerId + Providers.SMALL_ICON_TAIL;
                break;

            case PROVIDER_MENU_ICON:
                fileName = providerId + Providers.MEDIUM_ICON_TAIL;
                break;
            case PROVIDER_THUMB_ICON:
                fileName = providerId + Providers.LARGE_ICON_TAIL;
                break;
            default:
                throw new UnsupportedOperationException("No icon available for " + uri);
        }
        // Only mode "r" is served; any other mode throws IllegalArgumentException, but only after
        // the id and file name have been resolved, including any database load.
        if ("r".equals(mode)) {
            ParcelFileDescriptor p;
            try {
                // getFileStreamPath resolves the name inside the app's private files directory.
                p = ParcelFileDescriptor.open(getContext().getFileStreamPath(fileName),
                        ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // Any failure opening the provider's own icon is logged and retried with the same
                // size tail on the fixed default id; if that file cannot be opened either, the
                // second open's exception reaches the caller.
                Log.w(TAG, "Icon requested for providerId : " + providerId
                        + "not available, using default Icon.");

                // Fall back to the icons of the default provider id
                switch (URI_MATCHER.match(uri)) {
                    case PROVIDER_LIST_ICON:
                        //$FALL-THROUGH$
                    case PROVIDER_STATUS_ICON:
                        fileName = Integer.toString(2130706433)
                                + Providers.SMALL_ICON_TAIL;
                        break;

                    case PROVIDER_MENU_ICON:
                        fileName = Integer.toString(2130706433)
                                + Providers.MEDIUM_ICON_TAIL;
                        break;
                    case PROVIDER_THUMB_ICON:
                        fileName = Integer.toString(2130706433)
                                + Providers.LARGE_ICON_TAIL;
                        break;
                    default:
                        throw new FileNotFoundException("Don't have an icon for " + uri);
                }
                p = ParcelFileDescriptor.open(getContext().getFileStreamPath(fileName),
                        ParcelFileDescriptor.MODE_READ_ONLY);
            }

            return p;
        }
        // Handle modes other than read
        throw new IllegalArgumentException("Bad mode: " + mode);
    }

    /**
     * Constants for building icon URIs. The *_PATH values are the last URI segment a client asks
     * for; the *_ICON_TAIL values are the suffixes of the stored files that openFile actually
     * opens.
     */
    public static final class Providers {

        public static final String TABLE_NAME = "providers";
        public static final String IMAGE_PATH = "image";
        public static final String LIST_PATH = "_list.png";
        public static final String MENU_PATH = "_menu.png";
        public static final String STATUS_PATH = "_status.png";
        public static final String THUMB_PATH = "_thumb.png";

        public static final String LARGE_ICON_TAIL = "_large.png";
        public static final String MEDIUM_ICON_TAIL = "_medium.png";
        public static final String SMALL_ICON_TAIL = "_small.png";
        public static final String PROVIDER_PATH = "provider";
        public static final String ACCOUNT_PATH = "account";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(SncProvider.CONTENT_URI, "providers");
        public static final Uri IMAGE_URI = Uri.withAppendedPath(CONTENT_URI, IMAGE_PATH);
        public static final Uri IMAGE_URI_WITH_PROVIDER = Uri.withAppendedPath(IMAGE_URI, PROVIDER_PATH);
        public static final Uri IMAGE_URI_WITH_ACCOUNT = Uri.withAppendedPath(IMAGE_URI, ACCOUNT_PATH);
    }
}
