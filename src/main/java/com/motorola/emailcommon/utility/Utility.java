/*
 * Adds app-side helpers on top of the shared utility class: starting and cancelling background
 * tasks, converting and joining arrays, toasts, StrictMode switching, reading one value from a
 * content query, and cutting out an HTML body. The two first-row readers share a private query
 * helper that returns a cursor already on its first row, and each reader closes that cursor
 * itself. The methods are static and keep no state apart from the compiled body pattern.
 */
package com.motorola.emailcommon.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.widget.Toast;

import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.utility.EmailAsyncTask;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The app's helpers, on top of the shared ones. */
public class Utility extends com.android.emailcommon.utility.Utility {
    /** The text between the body tags; the whole text when there are none. */
    private static final Pattern BODY_PATTERN = Pattern.compile(
            "(?:<\\s*body[^>]*>)(.*)(?:<\\s*/\\s*body\\s*>)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Runs the work on the parallel executor. */
    public static EmailAsyncTask<Void, Void, Void> runAsync(final Runnable runnable) {
        return EmailAsyncTask.runAsyncParallel(runnable);
    }

    /** Cancels the task, interrupting it if it runs; null is ignored. */
    public static void cancelTaskInterrupt(AsyncTask<?, ?, ?> task) {
        // Finished tasks are left alone; a pending or running task is cancelled with interruption
        // allowed.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    public static long[] toPrimitiveLongArray(Collection<Long> collection) {
        long[] result = new long[collection.size()];
        int i = 0;
        // Values go in the collection's iteration order; the array length is the collection's size
        // before the loop.
        for (Long value : collection) {
            result[i++] = value;
        }
        return result;
    }

    public static void showToast(Context context, int resId) {
        // Resolves the string resource, then shows it as a long toast.
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** a followed by b; either may be null. */
    @SuppressWarnings("unchecked")
    public static <T> T[] concatArrays(T[] a, T[] b) {
        // When one side is null, the other array itself is returned, not a copy; both null gives
        // null.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // The element type comes from a's runtime component type. Example: lengths 2 and 3 give a
        // length of 5, with b's elements starting at index 2.
        T[] result = (T[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static void enableStrictMode(boolean enabled) {
        // The thread policy covers only the calling thread, while the VM policy below is
        // process-wide; false sets both back to LAX.
        StrictMode.setThreadPolicy(enabled
                ? new StrictMode.ThreadPolicy.Builder().detectAll().build()
                : StrictMode.ThreadPolicy.LAX);
        StrictMode.setVmPolicy(enabled
                ? new StrictMode.VmPolicy.Builder().detectAll().build()
                : StrictMode.VmPolicy.LAX);
    }

    private static Cursor firstRow(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                sortOrder);
        // An empty result closes its cursor here and gives null, the same as no cursor at all. A
        // non-null return is already on the first row, and the caller must close it.
        if (c != null && !c.moveToFirst()) {
            c.close();
            return null;
        }
        return c;
    }

    /** The long in the column of the first row, or the default when there is no row. */
    public static long getFirstRowLong(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int column,
            Long defaultValue) {
        // No row means the default is returned without reading any column.
        Cursor c = firstRow(context, uri, projection, selection, selectionArgs, sortOrder);
        if (c == null) {
            return defaultValue;
        }
        try {
            return c.getLong(column);
        } finally {
            // Closed in finally, whether or not reading the column throws.
            c.close();
        }
    }

    public static int getFirstRowInt(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int column,
            Integer defaultValue) {
        // Same flow as getFirstRowLong, reading an int instead.
        Cursor c = firstRow(context, uri, projection, selection, selectionArgs, sortOrder);
        if (c == null) {
            return defaultValue;
        }
        try {
            return c.getInt(column);
        } finally {
            c.close();
        }
    }

    /** Whether the message has parts that the server adds to a smart forward. */
    public static boolean hasSmartForwardAttachments(Context context, long messageId) {
        // Stops at the first attachment whose flags carry the smart-forward bit; a message without
        // attachments gives false.
        for (Attachment att : Attachment.restoreAttachmentsWithMessageId(context, messageId)) {
            if ((att.mFlags & ATTACHMENT_FLAG_SMART_FORWARD) != 0) {
                return true;
            }
        }
        return false;
    }

    public static String getHtmlBodyContents(String html) {
        Matcher m = BODY_PATTERN.matcher(html);
        // The greedy, DOTALL match runs from the first opening body tag to the last closing one
        // across lines. For <BODY class=x>Hi</body> the result is Hi. Without a match the input is
        // returned unchanged.
        return m.find() ? m.group(1) : html;
    }
}
