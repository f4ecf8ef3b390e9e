package com.motorola.emailcommon.utility;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.provider.EmailContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

/**
 * Utility functions for attachment handling.
 */
public class AttachmentUtilities extends com.android.emailcommon.utility.AttachmentUtilities {
    public static class Columns extends com.android.emailcommon.utility.AttachmentUtilities.Columns {
    };

    /**
     * A list of types in the full MIME type format (type/subtype) that we allow users to attach
     * when composing outgoing messages.
     */
    public static final String[] ACCEPTABLE_ATTACHMENT_SEND_UI_TYPES = { "*/*" };

    /**
     * Copies attachment contents to the attachment's content URI, then updates
     * the size and contentUri fields both in the given Attachment object and
     * in its database record.
     *
     * @param context
     * @param attachment attachment record from EmailProvider
     * @param accountId account for the attachment
     * @param in the input stream from which to read the attachment
     * @throws IOException
     */
    public static void saveAttachmentContents(Context context,
            EmailContent.Attachment attachment, long accountId, InputStream in)
            throws IOException {
        final long attachmentId = attachment.mId;
        Uri contentUri = AttachmentUtilities.getAttachmentUri(accountId, attachmentId);
        OutputStream out = context.getContentResolver().openOutputStream(contentUri);
        // IOUtils.copy returns an int byte count, and -1 for streams over Integer.MAX_VALUE bytes.
        // That value is what gets stored as the size.
        long copySize;
        try {
            copySize = IOUtils.copy(in, out);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        // The in-memory attachment and its database row receive the same size and URI string.
        String contentUriString = contentUri.toString();
        attachment.mSize = copySize;
        attachment.mContentUri = contentUriString;
        // Update the attachment on disk
        ContentValues cv = new ContentValues();
        // Keys must match the attachment table's column names.
        cv.put("size", copySize);
        cv.put("contentUri", contentUriString);
        Uri attUri = ContentUris.withAppendedId(EmailContent.Attachment.CONTENT_URI, attachmentId);
        context.getContentResolver().update(attUri, cv, null, null);
    }

    /**
     * Checks whether the MIME type inferred from an attachment URI is an image type.
     *
     * @param context
     * @param uri uri of an attachment
     * @return true if the inferred MIME type matches image/*
     */
    public static boolean isImage(Context context, Uri uri) {
        String mimeType = inferMimeTypeForUri(context, uri);
        // A null or empty inferred type counts as not an image.
        if (!TextUtils.isEmpty(mimeType) && MimeUtility.mimeTypeMatches(mimeType, "image/*")) {
            return true;
        }
        return false;
    }

    public static void deleteAttachmentFile(Context context, long accountKey, long id) {
        File attachmentFile = getAttachmentFilename(context, accountKey, id);
        // The boolean result is ignored, so a file that is already missing is not reported.
        attachmentFile.delete();
    }

    public static EmailContent.Attachment cloneAttachment(EmailContent.Attachment attachment) {
        // Write the attachment to a parcel so that we can get a true clone
        Parcel p = Parcel.obtain();
        attachment.writeToParcel(p, 0);
        // Rewind before reading; after writing, the position sits at the end of the data.
        p.setDataPosition(0);
        // Recover it back from the stream
        EmailContent.Attachment copy = new EmailContent.Attachment(p);
        p.recycle();
        return copy;
    }

    /**
     * Returns the total size of all attachments in bytes.
     * @param attachments a list of Attachment instances.
     * @return the total size of all attachments in bytes.
     */
    public static Long getTotalSizeOfAttachments(ArrayList<EmailContent.Attachment> attachments) {
        // A null or empty list gives 0; otherwise this delegates to the array version.
        long messageAttachmentsSize = 0;
        if (attachments != null && attachments.size() > 0) {
            messageAttachmentsSize = (getTotalSizeOfAttachments(
                    attachments.toArray(new EmailContent.Attachment[attachments.size()])))
                    .longValue();
        }
        return messageAttachmentsSize;
    }

    /**
     * Returns the total size of all attachments in bytes.
     * @param attachments an array of Attachment instances.
     * @return the total size of all attachments in bytes.
     */
    public static Long getTotalSizeOfAttachments(EmailContent.Attachment[] attachments) {
        // A null or empty array gives 0. Example: sizes 100 and 250, with the flag set only on the
        // 250 one, total 100.
        long messageAttachmentsSize = 0;

        if (attachments != null && attachments.length > 0) {
            for (EmailContent.Attachment attachment : attachments) {
                // Only count attachments that do not have flag 0x100 set.
                if ((attachment.mFlags & 0x100) == 0) {
                    messageAttachmentsSize += attachment.mSize;
                }
            }
        }
        return messageAttachmentsSize;
    }
}
