/*
 * Builds an outgoing RFC 822 stream from a stored message, its body row and its attachment rows.
 * write sends the headers first, then nests the parts. A mixed multipart is opened only when there
 * are regular attachments, an alternative one only when both text and HTML exist, and a related
 * one only when some attachment's Content-ID appears in the HTML. Header and boundary text goes
 * through mWriter, while base64 content goes straight to mStream. The writer is therefore flushed
 * before each raw write, so the bytes keep their order.
 */
package com.android.emailcommon.internet;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.Body;
import com.android.emailcommon.provider.EmailContent.Message;

import org.apache.commons.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Writes a stored message (headers, text and HTML bodies, attachments) as an RFC 822 stream:
 * multipart/mixed around the attachments, multipart/alternative around text and HTML, and
 * multipart/related around the HTML and the inline parts it names by Content-ID.
 */
public class Rfc822Output {
    /**
     * Matches the start of every line, so replaceAll(">") puts a quote mark before each line:
     * "a\nb" becomes ">a\n>b".
     */
    private static final Pattern PATTERN_START_OF_LINE = Pattern.compile("(?m)^");
    /**
     * DOTALL lets group 1 span several lines, taking everything between the body tags.
     */
    private static final Pattern BODY_PATTERN = Pattern.compile(
            "(?:<\\s*body[^>]*>)(.*)(?:<\\s*/\\s*body\\s*>)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * SimpleDateFormat is not thread-safe, so each use locks it.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    /** Attachment flag of a part that the server adds to a smart forward. */
    private static final int FLAG_SMART_FORWARD = 0x100;

    private final Context mContext;
    private final Writer mWriter;
    private final OutputStream mStream;
    /**
     * Set once per message in write; startMultipart builds every boundary from it.
     */
    private String mBoundaryBase;

    protected Rfc822Output(Context context, OutputStream out) {
        mContext = context;
        // mWriter and mStream share this one buffer, so the writer must be flushed before each
        // direct stream write.
        mStream = new BufferedOutputStream(out, 1024);
        mWriter = new OutputStreamWriter(mStream);
    }

    /**
     * Writes the message. With useSmartReply the quoted original is left out (the server adds it
     * and, for a forward, its attachments); sendBcc writes the Bcc header.
     */
    public static void writeTo(Context context, long messageId, OutputStream out,
            boolean useSmartReply, boolean withAttachments, boolean sendBcc)
            throws IOException, MessagingException {
        Message message = Message.restoreMessageWithId(context, messageId);
        if (message == null) {
            throw new MessagingException("No message " + messageId);
        }
        // The instance is used for a single message; write sets mBoundaryBase and flushes at its
        // end.
        new Rfc822Output(context, out).write(message, useSmartReply, withAttachments, sendBcc);
    }

    private void write(Message message, boolean useSmartReply, boolean withAttachments,
            boolean sendBcc) throws IOException, MessagingException {
        String date;
        synchronized (DATE_FORMAT) {
            date = DATE_FORMAT.format(new Date(message.mTimeStamp));
        }
        // writeHeader writes nothing for a null or empty value, so a message without a Message-ID
        // simply has no such header.
        writeHeader("Date", date);
        writeEncodedHeader("Subject", message.mSubject);
        writeHeader("Message-ID", message.mMessageId);
        writeAddressHeader("From", message.mFrom);
        writeAddressHeader("To", message.mTo);
        writeAddressHeader("Cc", message.mCc);
        if (sendBcc) {
            writeAddressHeader("Bcc", message.mBcc);
        }
        writeAddressHeader("Reply-To", message.mReplyTo);
        writeHeader("MIME-Version", "1.0");
        if ("high".equals(message.mPriority)) {
            writeHeader("X-Priority", "1");
            writeHeader("Importance", "high");
        } else if ("low".equals(message.mPriority)) {
            writeHeader("X-Priority", "5");
            writeHeader("Importance", "low");
        }

        Body body = Body.restoreBodyWithMessageId(mContext, message.mId);
        String text = buildBodyText(body, message.mFlags, useSmartReply);
        String html = body == null ? null : buildBodyHtml(body, useSmartReply);
        // With neither text nor HTML, the message still gets a single text/plain part containing
        // just a line break.
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(html)) {
            text = "\r\n";
            html = null;
        }

        ArrayList<Attachment> inline = new ArrayList<Attachment>();
        ArrayList<Attachment> attached = new ArrayList<Attachment>();
        if (withAttachments) {
            boolean forward = (message.mFlags & Message.FLAG_TYPE_FORWARD) != 0;
            // A full forward (not smart) sends every attachment. Any other case leaves out rows
            // with flag 0x100, the ones the server adds itself.
            Cursor c = mContext.getContentResolver().query(
                    ContentUris.withAppendedId(Attachment.MESSAGE_ID_URI, message.mId),
                    Attachment.CONTENT_PROJECTION,
                    forward && !useSmartReply ? null : "(flags&" + FLAG_SMART_FORWARD + ")=0",
                    null, null);
            try {
                while (c != null && c.moveToNext()) {
                    Attachment att = Attachment.getContent(c, Attachment.class);
                    if (att.mContentUri == null && att.mContentBytes == null) {
                        continue; // not loaded yet
                    }
                    // An attachment counts as inline only when its Content-ID occurs as a
                    // substring of the HTML; otherwise it goes into the mixed part.
                    boolean isInline = att.mContentId != null && html != null
                            && html.contains(att.mContentId);
                    (isInline ? inline : attached).add(att);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        // System.nanoTime makes the base vary between messages; the base already starts with "--",
        // and writeBoundary adds two more.
        mBoundaryBase = "--_com.android.email_" + System.nanoTime();
        // startMultipart writes the Content-Type and the blank line that end the current header
        // block, so it must come right after the headers it belongs to.
        String mixed = attached.isEmpty() ? null : startMultipart("mixed");
        if (mixed != null) {
            writeBoundary(mixed, false);
        }
        // An alternative part is opened only when both text and HTML are non-null.
        String alternative = (text != null && html != null) ? startMultipart("alternative") : null;
        if (text != null) {
            if (alternative != null) {
                writeBoundary(alternative, false);
            }
            writeTextPart("text/plain", text);
        }
        if (html != null) {
            if (alternative != null) {
                writeBoundary(alternative, false);
            }
            String related = inline.isEmpty() ? null : startMultipart("related");
            if (related != null) {
                writeBoundary(related, false);
            }
            writeTextPart("text/html", html);
            for (Attachment att : inline) {
                // related is non-null whenever this loop runs, because a non-empty inline list is
                // what creates it.
                writeBoundary(related, false);
                writeAttachment(att);
            }
            if (related != null) {
                writeBoundary(related, true);
            }
        }
        if (alternative != null) {
            writeBoundary(alternative, true);
        }
        for (Attachment att : attached) {
            // Clearing the Content-ID makes writeAttachment mark the part "attachment" and write
            // no Content-ID header.
            att.mContentId = null;
            writeBoundary(mixed, false);
            writeAttachment(att);
        }
        if (mixed != null) {
            writeBoundary(mixed, true);
        }
        // Flushes both layers, since nothing else flushes the writer's remaining characters.
        mWriter.flush();
        mStream.flush();
    }

    /** The text, with the intro and (unless the server adds it) the quoted original. */
    private static String buildBodyText(Body body, int flags, boolean useSmartReply) {
        if (body == null) {
            return null;
        }
        boolean isReply = (flags & Message.FLAG_TYPE_REPLY) != 0;
        boolean isForward = (flags & Message.FLAG_TYPE_FORWARD) != 0;
        String text = body.mTextContent;
        // Only replies and forwards get the intro and the quoted original; other messages return
        // the stored text unchanged.
        if (!(isReply || isForward)) {
            return text;
        }
        text = (text == null ? "" : text) + (body.mIntroText == null ? "" : body.mIntroText);
        // An HTML-only original is turned into plain text through Html.fromHtml.
        String quoted = body.mTextReply != null ? body.mTextReply
                : body.mHtmlReply != null ? Html.fromHtml(body.mHtmlReply).toString() : null;
        if (!useSmartReply && quoted != null) {
            // Reduces CRLF to LF first, so the "(?m)^" pattern inserts one ">" per line, with no
            // extra one after a bare '\r'.
            quoted = quoted.replace("\r\n", "\n");
            text += isReply ? PATTERN_START_OF_LINE.matcher(quoted).replaceAll(">") : quoted;
        }
        return text;
    }

    /** The HTML body, or null when the message has only text. */
    private static String buildBodyHtml(Body body, boolean useSmartReply) {
        if (body.mHtmlContent == null) {
            return null;
        }
        StringBuilder html = new StringBuilder(body.mHtmlContent);
        // Intro and original are added only when there is an original, in HTML or text form.
        if (body.mHtmlReply != null || body.mTextReply != null) {
            if (body.mIntroText != null) {
                html.append(textToHtml(body.mIntroText));
            }
            if (!useSmartReply && body.mHtmlReply == null) {
                html.append(textToHtml(body.mTextReply)); // a text original, escaped
            } else if (!useSmartReply) {
                java.util.regex.Matcher m = BODY_PATTERN.matcher(body.mHtmlReply);
                // Keeps only the inner content of the original's body element, so its html and
                // head tags are not nested in this HTML; with no body tags the whole original is
                // used.
                html.append(m.find() ? m.group(1) : body.mHtmlReply);
            }
        }
        return html.toString();
    }

    private static String textToHtml(String text) {
        // Escapes markup characters and turns each CRLF or LF into a <br>.
        return TextUtils.htmlEncode(text).replaceAll("\\r?\\n", "<br>");
    }

    private String startMultipart(String subType) throws IOException {
        // The first three letters ("mix", "alt", "rel") keep nested boundaries distinct within one
        // message.
        String boundary = mBoundaryBase + "_" + subType.substring(0, 3);
        writeHeader("Content-Type", "multipart/" + subType + ";\r\n\tboundary=\"" + boundary + "\"");
        mWriter.write("\r\n");
        return boundary;
    }

    private void writeTextPart(String mimeType, String text) throws IOException {
        writeHeader("Content-Type", mimeType + "; charset=utf-8");
        writeHeader("Content-Transfer-Encoding", "base64");
        mWriter.write("\r\n");
        // Flushes the headers and blank line before the base64 bytes go straight to the stream.
        mWriter.flush();
        // The CRLF flag breaks the base64 output into lines ending in CRLF.
        mStream.write(Base64.encode(text.getBytes("UTF-8"), Base64.CRLF));
    }

    private void writeAttachment(Attachment att) throws IOException, MessagingException {
        // foldAndEncode2 may split a non-ASCII name into several encoded words; removing the CRLFs
        // leaves them joined by a single space on one line.
        String name = TextUtils.isEmpty(att.mFileName) ? "unknown"
                : MimeUtility.foldAndEncode2(att.mFileName, 0).replace("\r\n", "");
        writeHeader("Content-Type", att.mMimeType + ";\r\n\tname=\"" + name + "\"");
        writeHeader("Content-Transfer-Encoding", "base64");
        writeHeader("Content-Disposition", (att.mContentId == null ? "attachment" : "inline")
                + ";\r\n\tfilename=\"" + name + "\";\r\n\tsize=" + att.mSize);
        if (att.mContentId != null) {
            // Strips existing angle brackets before adding them, so "<abc>" and "abc" both become
            // "<abc>".
            writeHeader("Content-ID", "<" + att.mContentId.replaceAll("^<|>$", "") + ">");
        }
        mWriter.write("\r\n");
        mWriter.flush();
        InputStream in = null;
        try {
            in = att.mContentBytes != null ? new ByteArrayInputStream(att.mContentBytes)
                    : mContext.getContentResolver().openInputStream(Uri.parse(att.mContentUri));
            // NO_CLOSE lets close() write the final base64 block without closing mStream, which
            // later parts still need.
            Base64OutputStream base64 = new Base64OutputStream(mStream,
                    Base64.CRLF | Base64.NO_CLOSE);
            IOUtils.copy(in, base64);
            base64.close();
            mStream.write("\r\n".getBytes());
        } catch (FileNotFoundException e) {
            // An attachment whose file is gone is sent empty.
            mStream.write("\r\n".getBytes());
        } catch (IOException e) {
            // Any other read failure aborts the whole message.
            throw new MessagingException("Invalid attachment.", e);
        } finally {
            // closeQuietly also handles in being null when opening the stream failed.
            IOUtils.closeQuietly(in);
        }
    }

    private void writeHeader(String name, String value) throws IOException {
        if (value != null && value.length() > 0) {
            mWriter.append(name).append(": ").append(value).append("\r\n");
        }
    }

    private void writeEncodedHeader(String name, String value) throws IOException {
        if (value != null && value.length() > 0) {
            // usedCharacters counts "Name: ", e.g. 9 for "Subject", so that the first line stays
            // within the limit.
            writeHeader(name, MimeUtility.foldAndEncode2(value, name.length() + 2));
        }
    }

    private void writeAddressHeader(String name, String packed) throws IOException {
        if (packed != null && packed.length() > 0) {
            writeHeader(name, MimeUtility.fold(Address.packedToHeader(packed), name.length() + 2));
        }
    }

    private void writeBoundary(String boundary, boolean closing) throws IOException {
        // A closing delimiter ends with "--", which marks the end of that multipart.
        mWriter.append("--").append(boundary).append(closing ? "--\r\n" : "\r\n");
    }
}
