/*
 * Maps a message parsed from a mail server onto the provider's message, body and attachment rows.
 * updateMessageFields fills the header-derived columns and server flags of the message row.
 * updateBodyFields gathers the decoded text of the viewable parts into the body and derives the
 * snippet. updateAttachments matches attachment parts with the stored rows and saves any content
 * already fetched. The last two key their rows on the message's id, so the message row must be
 * saved before either is called.
 */
package com.android.email;

import android.content.Context;

import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.Flag;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.TextUtilities;
import com.motorola.emailcommon.internet.MotorolaMimeMessage;
import com.motorola.emailcommon.utility.AttachmentUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/** Copies what a message from a mail server holds into the rows of the provider. */
public class LegacyConversions {
    /** Header of a part from BODYSTRUCTURE that holds its IMAP part id. */
    static final String STORE_DATA_HEADER = "X-Android-Attachment-StoreData";

    /**
     * Returns the first value of the header, unfolded and decoded, or null when the header is
     * absent. Any later values of a repeated header are ignored.
     */
    private static String header(Part part, String name) throws MessagingException {
        String[] values = part.getHeader(name);
        return values == null ? null : MimeUtility.unfoldAndDecode(values[0]);
    }

    /**
     * Tries the two patterns in order: the form with a leading weekday, then the form without one.
     * The US locale lets English month and day names parse whatever the device language is.
     * Returns 0 when the header is missing or neither pattern matches.
     */
    private static long parseDate(String date) {
        if (date != null) {
            for (String f : new String[] {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z"}) {
                try {
                    // A new formatter is built for each attempt because SimpleDateFormat is not
                    // thread-safe, and this static code can run on several pool threads at once.
                    return new SimpleDateFormat(f, Locale.US).parse(date.trim()).getTime();
                } catch (java.text.ParseException e) {
                    // next format
                }
            }
        }
        return 0;
    }

    /** Header fields and server flags of the message; false when it has no usable data. */
    public static boolean updateMessageFields(EmailContent.Message localMessage, Message message,
            long accountId, long mailboxId) throws MessagingException {
        Address[] from = Address.parse(header(message, "From"));
        // Only the first From address becomes the display name; all of them are packed into mFrom
        // further down.
        localMessage.mDisplayName = from.length > 0 ? from[0].toFriendly() : null;
        long date = parseDate(header(message, "Date"));
        // A missing or unparsable Date keeps any timestamp the row already has. Only a row with no
        // timestamp falls back to the current time, so a resync does not move existing messages to
        // now.
        if (date != 0) {
            localMessage.mTimeStamp = date;
        } else if (localMessage.mTimeStamp == 0) {
            localMessage.mTimeStamp = System.currentTimeMillis();
        }
        localMessage.mSubject = header(message, "Subject");
        localMessage.mFlagRead = message.isSet(Flag.SEEN);
        localMessage.mFlagFavorite = message.isSet(Flag.FLAGGED);
        // The load state never goes down: a row already complete stays complete, and any other row
        // becomes partial until its body is stored.
        if (localMessage.mFlagLoaded != EmailContent.Message.FLAG_LOADED_COMPLETE) {
            localMessage.mFlagLoaded = EmailContent.Message.FLAG_LOADED_PARTIAL;
        }
        localMessage.mServerId = message.getUid();
        localMessage.mMessageId = header(message, "Message-ID");
        localMessage.mMailboxKey = mailboxId;
        localMessage.mAccountKey = accountId;
        localMessage.mFrom = Address.pack(from);
        localMessage.mTo = Address.pack(Address.parse(header(message, "To")));
        localMessage.mCc = Address.pack(Address.parse(header(message, "Cc")));
        localMessage.mBcc = Address.pack(Address.parse(header(message, "Bcc")));
        localMessage.mReplyTo = Address.pack(Address.parse(header(message, "Reply-To")));
        // The cast means this method expects a MimeMessage; any other Message type throws
        // ClassCastException here, after the earlier fields are already set.
        localMessage.mPriority = com.motorola.emailcommon.provider.Message.getRentebexPriority(
                MotorolaMimeMessage.getPriority((MimeMessage) message));
        // The fields are filled either way. False only says that the server gave no UID to match
        // this row by later.
        return localMessage.mServerId != null;
    }

    /**
     * Reads the whole decoded body into memory, then decodes it with the part's charset parameter.
     * UTF-8 is used when there is no charset or the JVM does not know it. Returns null when the
     * part has no body.
     */
    static String readText(Part part) throws MessagingException, IOException {
        if (part.getBody() == null) return null;
        InputStream in = part.getBody().getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            // read returns -1 at the end of the stream. With a non-empty buffer, 0 is not returned
            // before the end either, so the test ends the loop only when the stream is exhausted.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally {
            // Closed in finally so that a read error does not leave the stream open.
            in.close();
        }
        String charset = MimeUtility.getHeaderParameter(part.getContentType(), "charset");
        try {
            return out.toString(charset == null ? "UTF-8" : charset);
        } catch (java.io.UnsupportedEncodingException e) {
            return out.toString("UTF-8");
        }
    }

    /** Plain and HTML texts of the viewable parts, joined in order. */
    public static void updateBodyFields(EmailContent.Body body,
            EmailContent.Message localMessage, ArrayList<Part> viewables)
            throws MessagingException, IOException {
        // Texts of several parts are joined with no separator, plain and HTML kept apart. For
        // example, parts text A, html B, text C give text "AC" and html "B".
        StringBuilder text = new StringBuilder();
        StringBuilder html = new StringBuilder();
        for (Part part : viewables) {
            String s = readText(part);
            // A part without a body is skipped; the loop goes on with the next part.
            if (s == null) continue;
            if (MimeUtility.mimeTypeMatches(part.getMimeType(), "text/html")) {
                html.append(s);
            } else {
                text.append(s);
            }
        }
        body.mMessageKey = localMessage.mId;
        // Empty builders become null, so a message with only HTML has no text column, and the
        // reverse.
        body.mTextContent = text.length() > 0 ? text.toString() : null;
        body.mHtmlContent = html.length() > 0 ? html.toString() : null;
        // Plain text is preferred for the snippet; HTML is used only when there is no plain text.
        // With neither, the message's snippet is left unchanged.
        String snippet = body.mTextContent != null ? body.mTextContent : body.mHtmlContent;
        if (snippet != null) {
            // Tags become spaces, whitespace runs collapse to one space, and the ends are trimmed
            // before cutting to the maximum length. For example, "<p>Hi</p>\n<b>there</b>" gives "
            // Hi \n there ", then " Hi there ", then "Hi there".
            snippet = snippet.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            localMessage.mSnippet = snippet.length() > TextUtilities.MAX_SNIPPET_LENGTH
                    ? snippet.substring(0, TextUtilities.MAX_SNIPPET_LENGTH) : snippet;
        }
    }

    /**
     * Adds an attachment row for each part not known yet (same name, type and part id); parts
     * whose content was loaded are saved to the attachment store.
     */
    public static void updateAttachments(Context context, EmailContent.Message localMessage,
            ArrayList<Part> attachments) throws MessagingException, IOException {
        // Loaded once before the loop. Rows saved inside the loop are not added to this array, so
        // two identical parts in one call each get a new row.
        EmailContent.Attachment[] existing = EmailContent.Attachment
                .restoreAttachmentsWithMessageId(context, localMessage.mId);
        for (Part part : attachments) {
            String contentType = MimeUtility.unfoldAndDecode(part.getContentType());
            String disposition = MimeUtility.unfoldAndDecode(part.getDisposition());
            String name = MimeUtility.getHeaderParameter(contentType, "name");
            // The name comes from the Content-Type name parameter, else from the
            // Content-Disposition filename parameter, and may stay null.
            if (name == null) name = MimeUtility.getHeaderParameter(disposition, "filename");
            // This header holds the IMAP part id. It is null when the header is absent, and null
            // matches null in the comparison below.
            String location = header(part, STORE_DATA_HEADER);
            EmailContent.Attachment att = null;
            for (EmailContent.Attachment e : existing) {
                // A match needs both name and location equal, with two nulls counting as equal.
                // When several rows match, the last one in the array is used.
                if (equal(e.mFileName, name) && equal(e.mLocation, location)) att = e;
            }
            if (att == null) {
                att = new EmailContent.Attachment();
                att.mFileName = name;
                att.mMimeType = part.getMimeType();
                String size = MimeUtility.getHeaderParameter(disposition, "size");
                // The size comes from the disposition's size parameter, else 0. A non-numeric
                // value throws NumberFormatException out of this method.
                att.mSize = size != null ? Long.parseLong(size) : 0;
                att.mContentId = part.getContentId();
                att.mLocation = location;
                att.mEncoding = "B";
                att.mMessageKey = localMessage.mId;
                att.mAccountKey = localMessage.mAccountKey;
                att.save(context);
                // Only a newly created row sets the attachment flag on the message object; the
                // caller is the one that writes it to the provider.
                localMessage.mFlagAttachment = true;
            }
            // Content is saved whenever the part has a body, for new and already stored rows
            // alike, so a later full fetch fills in rows created earlier without content.
            if (part.getBody() != null) {
                AttachmentUtilities.saveAttachmentContents(context, att, localMessage.mAccountKey,
                        part.getBody().getInputStream());
            }
        }
    }

    /**
     * Equality that treats two nulls as equal and never calls equals on a null.
     */
    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
