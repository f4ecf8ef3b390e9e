/*
 * Maps each attachment to a file in a folder per account beside the app's databases, and to a
 * content URI of the attachment provider. It also infers MIME types from file names and deletes
 * attachment files for a message, a mailbox, an account, or rows that no longer exist. The delete
 * helpers nest: the mailbox helper queries the mailbox's messages and hands each one to the
 * message helper, which turns attachment ids into files through getAttachmentFilename. Every
 * helper relies on the same folder naming, the account id plus ".db_att", and on file names being
 * bare attachment ids.
 */
package com.android.emailcommon.utility;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Attachment;

import java.io.File;
import java.util.HashSet;

/**
 * Where attachment contents live: one file per attachment, named by its id, in a folder per
 * account beside the databases; and their content URIs.
 */
public class AttachmentUtilities {
    public static final String AUTHORITY = "com.android.email.attachmentprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /** Columns of the attachment content provider. */
    public static class Columns {
    }

    public static Uri getAttachmentUri(long accountId, long id) {
        return CONTENT_URI.buildUpon().appendPath(Long.toString(accountId))
                .appendPath(Long.toString(id)).appendPath("RAW").build();
    }

    /**
     * getDatabasePath resolves the name inside the databases folder, so account 5 gets "5.db_att"
     * there. deleteOrphanAttachmentFiles finds these folders by the same suffix, so a change here
     * must change that too.
     */
    public static File getAttachmentDirectory(Context context, long accountId) {
        return context.getDatabasePath(accountId + ".db_att");
    }

    /**
     * The file name is only the decimal attachment id, which is what the orphan sweep compares
     * with table ids.
     */
    public static File getAttachmentFilename(Context context, long accountId, long attachmentId) {
        return new File(getAttachmentDirectory(context, accountId), Long.toString(attachmentId));
    }

    /**
     * The given type unless it is missing or generic; then the type of the file name's
     * extension, else application/octet-stream.
     */
    public static String inferMimeType(String fileName, String mimeType) {
        // A non-empty type is returned as given unless it is the generic octet-stream type,
        // compared without case.
        if (!TextUtils.isEmpty(mimeType) && !"application/octet-stream".equalsIgnoreCase(mimeType)) {
            return mimeType;
        }
        // Spaces become underscores before the name is handed to getFileExtensionFromUrl, and a
        // null name becomes empty.
        String extension = MimeTypeMap.getFileExtensionFromUrl(
                fileName == null ? "" : fileName.replace(' ', '_'));
        // Falls back to the text after the last dot, so "my report.pdf" yields "pdf".
        if (TextUtils.isEmpty(extension) && fileName != null && fileName.lastIndexOf('.') >= 0) {
            extension = fileName.substring(fileName.lastIndexOf('.') + 1);
        }
        // "eml" is mapped here, before the table lookup, which is given the extension in lower
        // case.
        String type = "eml".equalsIgnoreCase(extension) ? "message/rfc822"
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        // An unknown extension falls back to the generic type.
        return TextUtils.isEmpty(type) ? "application/octet-stream" : type;
    }

    public static String inferMimeTypeForUri(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        // The resolver's type wins, and inference from the last path segment is used only when it
        // reports none.
        return TextUtils.isEmpty(type) ? inferMimeType(uri.getLastPathSegment(), null) : type;
    }

    /**
     * Only the files are deleted; the attachment rows stay. A null cursor leaves nothing to do.
     */
    public static void deleteAllAttachmentFiles(Context context, long accountId, long messageId) {
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(Attachment.MESSAGE_ID_URI, messageId),
                EmailContent.ID_PROJECTION, null, null, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                getAttachmentFilename(context, accountId, c.getLong(0)).delete();
            }
        } finally {
            c.close();
        }
    }

    /**
     * Selects the ids of the mailbox's messages by mailboxKey, then runs one attachment query per
     * message through deleteAllAttachmentFiles.
     */
    public static void deleteAllMailboxAttachmentFiles(Context context, long accountId,
            long mailboxId) {
        Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                EmailContent.ID_PROJECTION, "mailboxKey=?",
                new String[] { Long.toString(mailboxId) }, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                deleteAllAttachmentFiles(context, accountId, c.getLong(0));
            }
        } finally {
            c.close();
        }
    }

    public static void deleteAllAccountAttachmentFiles(Context context, long accountId) {
        File dir = getAttachmentDirectory(context, accountId);
        // A null listing, for example a missing folder, skips straight to removing the folder.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        // Runs after the files are gone, because File.delete does not remove a folder that still
        // has entries.
        dir.delete();
    }

    /**
     * Deletes the files of attachments that have no row any more, reading the given provider
     * database directly (it is called while the provider opens it).
     */
    public static void deleteOrphanAttachmentFiles(Context context, SQLiteDatabase db) {
        // The parent of any database path is the databases folder, where every account's
        // attachment folder sits.
        File[] dirs = context.getDatabasePath("x").getParentFile().listFiles();
        if (dirs == null) {
            return;
        }
        // Ids are kept as strings so they match file names directly.
        HashSet<String> ids = new HashSet<String>();
        Cursor c = db.query(Attachment.TABLE_NAME, EmailContent.ID_PROJECTION,
                null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(Long.toString(c.getLong(0)));
            }
        } finally {
            c.close();
        }
        // Only folders ending in ".db_att" are swept, covering all accounts in one pass. A file
        // whose name is not an id in the table is deleted too.
        for (File dir : dirs) {
            File[] files = dir.getName().endsWith(".db_att") ? dir.listFiles() : null;
            if (files != null) {
                for (File file : files) {
                    if (!ids.contains(file.getName())) {
                        file.delete();
                    }
                }
            }
        }
    }
}
