/*
 * Static helpers for the sync engine: reading redirect hosts from HTTP replies, checking the
 * network, storage and installed providers, applying provider batches with a chunked fallback,
 * pruning Trash subfolders, decoding MIME bodies and charsets, saving attachments to their files,
 * and building RFC 2047 words. The methods share no mutable state; the fields are constants and
 * one compiled pattern. Several helpers catch failures and return a fallback (null, -1, false or
 * the input) instead of throwing, so callers must check those values.
 */
package com.rentebex.eas;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.TransactionTooLargeException;
import android.provider.ContactsContract;
import android.provider.EasNotes;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.rentebex.eas.engine.job.adapter.FolderOperations;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.w3c.www.mime.MimeType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the engine: hosts and redirects, device state, MIME decoding, provider writes.
 */
public class Utils {
    private static final String TAG = "EasUtils";
    /**
     * The account type written with the contacts display setting in contactSettingForDisplayGroup.
     */
    private static final String EXCHANGE_ACCOUNT_TYPE = "com.android.exchange";
    /** Internal storage below this many bytes is too little to sync into. */
    private static final long MIN_INTERNAL_MEMORY = 10L * 1024 * 1024;
    /**
     * Operations per batch when dividerCommit falls back to chunks; 250 operations go as 100, 100
     * and 50.
     */
    private static final int COMMIT_CHUNK = 100;
    /**
     * Matches an optionally quoted name followed by an angle-bracketed part, with spaces allowed
     * around them. Group 1 is the name, which may be empty, and group 2 is the text inside the
     * brackets.
     */
    private static final Pattern SMS_ADDRESS = Pattern.compile("^\\s*\"?([^\"<]*?)\"?\\s*<([^>]+)>\\s*$");

    /** The host of the X-MS-Location URL of a 451 (redirect) reply, or null. */
    public static String checkRedirectHost(HttpResponse response) {
        // A null response is treated like a reply without the header.
        Header header = response == null ? null : response.getFirstHeader("X-MS-Location");
        if (header == null || TextUtils.isEmpty(header.getValue())) {
            return null;
        }
        // Only the host of the header's URL is kept. A value that parses without a host gives
        // null, as an empty header does.
        String host = Uri.parse(header.getValue()).getHost();
        return TextUtils.isEmpty(host) ? null : host;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isEnoughInternalMemory() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            // Strictly greater: exactly 10485760 bytes free counts as too little.
            return stat.getAvailableBytes() > MIN_INTERNAL_MEMORY;
        } catch (IllegalArgumentException e) {
            // When the data path cannot be measured, storage does not block sync.
            return true;
        }
    }

    public static boolean isGoogleHost(String host) {
        // Substring match after lowercasing, so any host that contains this text matches in any
        // letter case; null gives false.
        return host != null && host.toLowerCase().contains("google.com");
    }

    public static boolean hasNotesProvider(ContentResolver cr) {
        try {
            // A non-null MIME type means some provider answers the notes URI; no provider or any
            // exception reads as absent.
            return cr.getType(EasNotes.Notes.CONTENT_URI) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean existMotorolaTaskApp(Context context) {
        // True when any installed package offers a content provider with this authority.
        return context.getPackageManager()
                .resolveContentProvider("com.motorola.blur.tasks.provider", 0) != null;
    }

    /** Writes from the sync engine carry SERVER=1. */
    public static boolean isServerInitiatedUri(Uri uri) {
        // Only the exact string "1" counts; any other value, or no parameter, means a local write.
        return "1".equals(uri.getQueryParameter("SERVER"));
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * Applies the operations in one batch, or in chunks when the batch is too large for one
     * transaction.
     */
    public static void dividerCommit(ContentResolver cr, ArrayList<ContentProviderOperation> ops,
            String authority) {
        // An empty list skips the provider call.
        if (ops.isEmpty()) {
            return;
        }
        try {
            // The whole list goes first in one call.
            cr.applyBatch(authority, ops);
        } catch (TransactionTooLargeException e) {
            // Retries in slices of COMMIT_CHUNK, each copied into its own ArrayList for
            // applyBatch. A failed slice is logged and the loop continues, so earlier slices stay
            // applied.
            for (int i = 0; i < ops.size(); i += COMMIT_CHUNK) {
                try {
                    cr.applyBatch(authority, new ArrayList<ContentProviderOperation>(
                            ops.subList(i, Math.min(ops.size(), i + COMMIT_CHUNK))));
                } catch (Exception e1) {
                    Log.e(TAG, "dividerCommit chunk failed: " + e1);
                }
            }
        } catch (Exception e) {
            // Any other failure of the single batch is only logged; the caller sees nothing
            // thrown.
            Log.e(TAG, "dividerCommit failed: " + e);
        }
    }

    /**
     * Removes the mailboxes below the account's Trash (the server keeps them there), and their
     * PIM folders through the given folder operations.
     */
    public static void cleanupTrashSubFolder(Context context, long accountId,
            FolderOperations[] folderOps) {
        ContentResolver cr = context.getContentResolver();
        Mailbox trash = Mailbox.restoreMailboxOfType(context, accountId, Mailbox.TYPE_TRASH);
        // Without a Trash mailbox or its server id there is nothing to walk.
        if (trash == null || TextUtils.isEmpty(trash.mServerId)) {
            return;
        }
        // Queue of parent server ids, walked breadth-first starting at Trash. Trash itself is not
        // deleted, only rows below it.
        ArrayList<String> parents = new ArrayList<String>();
        parents.add(trash.mServerId);
        while (!parents.isEmpty()) {
            String parent = parents.remove(0);
            String[] args = new String[] {Long.toString(accountId), parent};
            // Children are found through the parentServerId on their own rows, so they are still
            // reached after their parent's row was deleted in an earlier round. For Trash, A, B
            // nested: round one finds A and deletes it, and round two finds B under A's id and
            // deletes it.
            Cursor c = cr.query(Mailbox.CONTENT_URI, new String[] {"_id", "serverId", "type"},
                    "accountKey=? AND parentServerId=?", args, null);
            // Without a cursor this parent is skipped, and its children are neither visited nor
            // deleted.
            if (c == null) {
                continue;
            }
            try {
                while (c.moveToNext()) {
                    // Queued before the delete below, so this child's own subfolders are visited
                    // in a later round.
                    parents.add(c.getString(1));
                    if (folderOps != null) {
                        // Every given folder operation receives the mapped EAS type and the server
                        // id for each child.
                        int easType = toFolderType(c.getInt(2));
                        for (FolderOperations ops : folderOps) {
                            ops.deleteFolder(easType, c.getString(1));
                        }
                    }
                }
            } finally {
                c.close();
            }
            // Deletes all children of this parent in one statement, after their ids were queued
            // and the cursor closed.
            cr.delete(Mailbox.CONTENT_URI, "accountKey=? AND parentServerId=?", args);
        }
    }

    /** EAS folder type of a PIM mailbox type; 12 (user mail) for the others. */
    private static int toFolderType(int mailboxType) {
        switch (mailboxType) {
            case Mailbox.TYPE_CALENDAR: return 8;
            case 70: return 13;
            case Mailbox.TYPE_CONTACTS: return 9;
            case 80: return 14;
            case Mailbox.TYPE_TASKS: return 7;
            case 71: return 15;
            case 72: return 10;
            case 73: return 17;
            default: return 12;
        }
    }

    /** Shows the account's contacts that are in no group. */
    public static void contactSettingForDisplayGroup(Context context, String accountName) {
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.Settings.ACCOUNT_NAME, accountName);
        cv.put(ContactsContract.Settings.ACCOUNT_TYPE, EXCHANGE_ACCOUNT_TYPE);
        // The value 1 makes this account's contacts that belong to no group visible.
        cv.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
        try {
            // A failure is logged and otherwise ignored.
            context.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, cv);
        } catch (Exception e) {
            Log.w(TAG, "contacts settings not written: " + e);
        }
    }

    public static InputStream decodeBody(InputStream is, String cte) throws IOException {
        // A null stream or null encoding returns the input as it is.
        if (is == null || cte == null) {
            return is;
        }
        // Trimmed and compared without regard to case, so " Base64 " with spaces still matches.
        cte = cte.trim();
        if ("base64".equalsIgnoreCase(cte)) {
            // Base64 is decoded lazily as the caller reads.
            return new Base64InputStream(is, Base64.DEFAULT);
        }
        if ("quoted-printable".equalsIgnoreCase(cte)) {
            try {
                // Quoted-printable reads the whole stream into memory and decodes it at once; a
                // malformed escape surfaces as an IOException.
                return new ByteArrayInputStream(
                        QuotedPrintableCodec.decodeQuotedPrintable(IOUtils.toByteArray(is)));
            } catch (DecoderException e) {
                throw new IOException(e);
            }
        }
        // Any other encoding, such as 7bit, 8bit or binary, passes through undecoded.
        return is;
    }

    public static String getCharset(MimeType mimeType) {
        String charset = mimeType == null ? null : mimeType.getParameterValue("charset");
        // A missing or empty charset gives UTF-8. A value wrapped in double quotes loses the
        // quotes and the surrounding spaces.
        return TextUtils.isEmpty(charset) ? "UTF-8" : charset.replace("\"", "").trim();
    }

    public static String getInputStreamToStringByCharset(InputStream is, String charset) {
        if (is == null) {
            return null;
        }
        try {
            // Reads the whole stream before converting it.
            byte[] bytes = IOUtils.toByteArray(is);
            Charset cs;
            try {
                // An unknown or null charset name falls back to UTF-8 rather than failing.
                cs = Charset.forName(charset);
            } catch (Exception e) {
                cs = Charset.forName("UTF-8");
            }
            return new String(bytes, cs);
        } catch (IOException e) {
            // A read error gives null, like a null stream.
            return null;
        }
    }

    public static String textToHtml(String text) {
        // Escaping runs first so the inserted br tags are not escaped. CRLF is replaced before LF,
        // so one Windows line break gives one br and no leftover carriage return. Example: a<b,
        // CRLF, c becomes a&lt;b<br>c.
        return TextUtils.htmlEncode(text).replace("\r\n", "<br>").replace("\n", "<br>");
    }

    public static Address[] makeAddressHashMap(String addresses) {
        // Delegates to Address.parse and returns its array as it is.
        return Address.parse(addresses);
    }

    public static String getContentUris(Context context, long accountId, long attachmentId) {
        // Builds the attachment URI from the account and attachment ids; the context is not used.
        return AttachmentUtilities.getAttachmentUri(accountId, attachmentId).toString();
    }

    /**
     * Decodes the part into the file behind an attachment URI (…/account/attachment/RAW).
     * @return the bytes written, or -1
     */
    public static long saveProvider(Context context, InputStream is, String contentUri,
            String cte) {
        // The first two path segments are read as the account id and the attachment id.
        List<String> segments = Uri.parse(contentUri).getPathSegments();
        if (segments.size() < 2) {
            return -1;
        }
        File file = AttachmentUtilities.getAttachmentFilename(context,
                Long.parseLong(segments.get(0)), Long.parseLong(segments.get(1)));
        // Creates the attachment directory before the file is opened, in case it does not exist
        // yet.
        file.getParentFile().mkdirs();
        // Only the output file is closed here; the input stream is left to the caller.
        try (OutputStream out = new FileOutputStream(file)) {
            // Returns the number of decoded bytes written, not the length of the encoded input.
            return IOUtils.copyLarge(decodeBody(is, cte), out);
        } catch (IOException | NumberFormatException e) {
            Log.e(TAG, "saveProvider failed: " + e);
            // A failed write gives -1, the same as a URI with too few segments.
            return -1;
        }
    }

    /** The contact name of a phone number, or the number itself. */
    public static String lookupPerson(Context context, String number) {
        // A null or empty number is returned unchanged without a query.
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        try (Cursor c = context.getContentResolver().query(uri,
                new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            // Only the first match is used, and an empty name falls back to the number.
            if (c != null && c.moveToFirst() && !TextUtils.isEmpty(c.getString(0))) {
                return c.getString(0);
            }
        } catch (Exception e) {
            // No contacts provider: the number stands
        }
        return number;
    }

    /** "Name" &lt;number&gt; as {name, number}; a name-less form gives {number, number}; else null. */
    public static String[] parseSMSAddress(String address) {
        // The whole string must match; a bare number without angle brackets gives null.
        Matcher m = SMS_ADDRESS.matcher(address);
        if (!m.matches()) {
            return null;
        }
        String number = m.group(2).trim();
        String name = m.group(1).trim();
        // Examples: "Name" <555> gives {Name, 555}, and <555> gives {555, 555}.
        return new String[] {TextUtils.isEmpty(name) ? number : name, number};
    }

    /** Writes one body column of a message, making its body row when it has none yet. */
    public static void updateBodyByDistributed(Context context, long messageId, String content,
            String column) {
        ContentValues cv = new ContentValues();
        cv.put(column, content);
        // When the update returns false, the same values plus messageKey are inserted as a new
        // body row.
        if (!EmailContent.Body.updateBodyWithMessageId(context, messageId, cv)) {
            cv.put("messageKey", messageId);
            context.getContentResolver().insert(EmailContent.Body.CONTENT_URI, cv);
        }
    }

    public static class RFC2047 {
        public static String decodeText(String text) {
            // Unfolds header line breaks and decodes encoded words through MimeUtility.
            return MimeUtility.unfoldAndDecode(text);
        }
    }

    public static class EncodeText {
        /** One RFC 2047 encoded word of the text; enc is "B" or "Q". */
        public static String encodeWord(String text, String charset, String enc)
                throws UnsupportedEncodingException {
            // charset both encodes the text and is written into the word; an unknown name throws
            // UnsupportedEncodingException.
            byte[] bytes = text.getBytes(charset);
            String encoded;
            // Any enc other than B takes the Q branch.
            if ("B".equalsIgnoreCase(enc)) {
                // NO_WRAP keeps the Base64 text on one line, since an encoded word may not contain
                // line breaks.
                encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
            } else {
                // Q encoding is built from quoted-printable output. Underscores become =5F before
                // spaces become underscores, so a literal underscore is not read back as a space.
                // Question marks become =3F so they cannot end the word early. Example: a b_c?
                // becomes a_b=5Fc=3F.
                encoded = new String(QuotedPrintableCodec.encodeQuotedPrintable(null, bytes),
                        "US-ASCII").replace("_", "=5F").replace(" ", "_").replace("?", "=3F");
            }
            // With UTF-8 and Q, the example above becomes =?UTF-8?Q?a_b=5Fc=3F?=.
            return "=?" + charset + "?" + enc + "?" + encoded + "?=";
        }
    }
}
