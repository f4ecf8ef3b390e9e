package com.android.emailcommon.utility;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.HostAuth;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** Small helpers over the content model shared by the app and the engine. */
public class Utility {
    /** The attachment flag of a part that the server adds to a smart forward. */
    protected static final int ATTACHMENT_FLAG_SMART_FORWARD = 0x100;

    /**
     * The id of another account (not allowAccountId) whose incoming server is the host with the
     * login, or -1.
     */
    protected static long findExistingAccountId(Context context, long allowAccountId,
            String hostName, String userLogin) {
        Cursor c = context.getContentResolver().query(HostAuth.CONTENT_URI,
                EmailContent.ID_PROJECTION, "address=? AND login=?",
                new String[] { hostName, userLogin }, null);
        if (c == null) {
            return -1;
        }
        try {
            while (c.moveToNext()) {
                String[] cols = getRowColumns(context, Account.CONTENT_URI,
                        EmailContent.ID_PROJECTION, "hostAuthKeyRecv=? AND _id!=?",
                        new String[] { Long.toString(c.getLong(0)), Long.toString(allowAccountId) });
                if (cols != null) {
                    return Long.parseLong(cols[0]);
                }
            }
        } finally {
            c.close();
        }
        return -1;
    }

    public static Account findExistingAccount(Context context, long allowAccountId,
            String hostName, String userLogin) {
        long id = findExistingAccountId(context, allowAccountId, hostName, userLogin);
        return id == -1 ? null : Account.restoreAccountWithId(context, id);
    }

    /** The columns of the first row the query finds, as strings, or null. */
    public static String[] getRowColumns(Context context, Uri contentUri, String[] projection,
            String selection, String[] selectionArgs) {
        Cursor c = context.getContentResolver().query(contentUri, projection, selection,
                selectionArgs, null);
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String[] values = new String[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = c.getString(i);
            }
            return values;
        } finally {
            c.close();
        }
    }

    public static String[] getRowColumns(Context context, Uri baseUri, long id,
            String... projection) {
        return getRowColumns(context, ContentUris.withAppendedId(baseUri, id), projection, null,
                null);
    }

    /** Millis of an Exchange date-time such as "2010-02-03T16:35:21.000Z" (UTC). */
    public static long parseEmailDateTimeToMillis(String date) {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1,
                Integer.parseInt(date.substring(8, 10)), Integer.parseInt(date.substring(11, 13)),
                Integer.parseInt(date.substring(14, 16)), Integer.parseInt(date.substring(17, 19)));
        if (date.length() > 23 && date.charAt(19) == '.') {
            cal.set(Calendar.MILLISECOND, Integer.parseInt(date.substring(20, 23)));
        }
        return cal.getTimeInMillis();
    }

    /** Whether the attachment's content can be opened. */
    public static boolean attachmentExists(Context context, Attachment attachment) {
        if (attachment != null && attachment.mContentBytes != null) {
            // The content is kept in the row itself (an iCalendar part, for example)
            return true;
        }
        if (attachment == null || attachment.mContentUri == null) {
            return false;
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(
                    Uri.parse(attachment.mContentUri));
            if (in == null) {
                return false;
            }
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Whether the message has an attachment whose content is not here yet; the parts the server
     * adds to a smart forward don't count.
     */
    public static boolean hasUnloadedAttachments(Context context, long messageId) {
        for (Attachment att : Attachment.restoreAttachmentsWithMessageId(context, messageId)) {
            if ((att.mFlags & ATTACHMENT_FLAG_SMART_FORWARD) == 0
                    && !attachmentExists(context, att)) {
                return true;
            }
        }
        return false;
    }
}
