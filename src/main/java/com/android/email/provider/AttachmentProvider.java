/*
 * Serves files rather than rows. openFile maps a path of two numeric segments, account id then
 * attachment id, to that attachment's file and opens it in the caller's mode. Paths whose first
 * segment is SMILEY are answered by openAssetFile from the drawable resource of the given name.
 * getType reports image/png for smileys; for attachments it infers a MIME type from the Attachment
 * row's file name and stored type. query, insert, update and delete do nothing and return null or
 * 0.
 */
package com.android.email.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.utility.AttachmentUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Attachment contents: content://AUTHORITY/account/attachment/RAW is the attachment's file in the
 * account's attachment folder; content://AUTHORITY/SMILEY/name is the smiley drawable of that name
 * that composed HTML shows inline.
 */
public class AttachmentProvider extends ContentProvider {
    /**
     * First path segment that sends getType and openAssetFile down the smiley branch.
     */
    private static final String SMILEY = "SMILEY";

    @Override
    public boolean onCreate() {
        // No setup is needed; each call reaches resources and the database through getContext().
        return true;
    }

    @Override
    public String getType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (SMILEY.equals(segments.get(0))) {
            return "image/png";
        }
        // The second segment is the attachment id, and a non-numeric one throws
        // NumberFormatException. When no such row exists, the type is null.
        Attachment att = Attachment.restoreAttachmentWithId(getContext(),
                Long.parseLong(segments.get(1)));
        return att == null ? null : AttachmentUtilities.inferMimeType(att.mFileName, att.mMimeType);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (!SMILEY.equals(segments.get(0))) {
            // Attachment URIs go to the base implementation, which opens the file through openFile
            // and wraps the descriptor.
            return super.openAssetFile(uri, mode);
        }
        Resources res = getContext().getResources();
        // getIdentifier returns 0 when this package has no drawable of that name, and that case
        // becomes FileNotFoundException.
        int id = res.getIdentifier(segments.get(1), "drawable", getContext().getPackageName());
        if (id == 0) {
            throw new FileNotFoundException(uri.toString());
        }
        return res.openRawResourceFd(id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // Both segments are parsed as longs, account first and attachment second, and
        // AttachmentUtilities turns the pair into the file's path.
        File file = AttachmentUtilities.getAttachmentFilename(getContext(),
                Long.parseLong(segments.get(0)), Long.parseLong(segments.get(1)));
        // Any mode containing w, such as w, rw or wt, first creates the attachment folder so the
        // open can create the file. Read modes leave a missing file to fail in
        // ParcelFileDescriptor.open.
        if (mode.contains("w")) {
            file.getParentFile().mkdirs();
        }
        // parseMode turns the mode string into open flags; for example, rw gives read-write with
        // create.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
