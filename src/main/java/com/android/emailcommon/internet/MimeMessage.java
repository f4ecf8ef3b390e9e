/*
 * Parses a whole RFC 822 message, read fully into memory, into header fields and a tree of parts.
 * parse gathers the stream's bytes, and parsePart splits a byte range into its header block and
 * its body. A multipart body goes through parseMultipart, which calls parsePart again on each
 * range between delimiter lines. A leaf body is decoded by its transfer encoding into a
 * BinaryTempFileBody. Header access delegates to a MimeHeader, and the content type, disposition
 * and ID helpers come from MimeBodyPart.
 */
package com.android.emailcommon.internet;

import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** A MIME message: its headers and its body, parsed from an RFC 822 stream. */
public class MimeMessage extends Message {
    /**
     * One MimeHeader holds all fields of this message, and every header accessor below delegates
     * to it.
     */
    protected final MimeHeader mHeader = new MimeHeader();
    protected Body mBody;

    public MimeMessage() {
    }

    public MimeMessage(InputStream in) throws IOException, MessagingException {
        parse(in);
    }

    /** Reads the whole stream and builds the headers and the part tree below this message. */
    protected void parse(InputStream in) throws IOException, MessagingException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until read returns 0 or -1. The whole message is held in memory, so parsePart can
        // work on index ranges of one array.
        for (int n; (n = in.read(buf)) > 0; ) {
            data.write(buf, 0, n);
        }
        byte[] bytes = data.toByteArray();
        parsePart(this, bytes, 0, bytes.length);
    }

    public String getFirstHeader(String name) {
        return mHeader.getFirstHeader(name);
    }

    public String[] getHeader(String name) {
        return mHeader.getHeader(name);
    }

    public void setHeader(String name, String value) throws MessagingException {
        mHeader.setHeader(name, value);
    }

    public void addHeader(String name, String value) throws MessagingException {
        mHeader.addHeader(name, value);
    }

    public Body getBody() {
        return mBody;
    }

    public void setBody(Body body) throws MessagingException {
        mBody = body;
    }

    public String getContentType() {
        return MimeBodyPart.contentType(mHeader);
    }

    public String getMimeType() {
        // With a null name, gives the value before the first ';', so "text/html; charset=utf-8"
        // yields "text/html".
        return MimeUtility.getHeaderParameter(getContentType(), null);
    }

    public String getDisposition() {
        return MimeBodyPart.unfolded(mHeader, "Content-Disposition");
    }

    public String getContentId() {
        return MimeBodyPart.contentId(mHeader);
    }

    /**
     * Returns the index of the next '\n', or end when there is none; end is exclusive.
     */
    private static int lineEnd(byte[] data, int from, int end) {
        while (from < end && data[from] != '\n') {
            from++;
        }
        return from;
    }

    private static String line(byte[] data, int start, int lineEnd) {
        // Drops a trailing '\r', so CRLF and bare LF lines read alike; the lineEnd > start check
        // keeps an empty line from reading before start.
        int e = (lineEnd > start && data[lineEnd - 1] == '\r') ? lineEnd - 1 : lineEnd;
        return new String(data, start, e - start, StandardCharsets.UTF_8);
    }

    /** Fills the part from data[start, end): header fields, then a multipart or a leaf body. */
    static void parsePart(Part part, byte[] data, int start, int end)
            throws IOException, MessagingException {
        int pos = start;
        // Holds the field being built, together with its continuation lines, until the next field
        // starts.
        String field = null;
        while (pos < end) {
            int eol = lineEnd(data, pos, end);
            String text = line(data, pos, eol);
            // When the last line has no '\n', pos becomes end + 1; it is clamped after the loop.
            pos = eol + 1;
            // The first empty line ends the header block, and the body begins just after it.
            if (text.length() == 0) {
                break;
            }
            // A line starting with a space or tab continues the previous field. It is joined with
            // CRLF, which getHeaderParameter later unfolds, e.g. "multipart/mixed;" plus
            // "\tboundary=x".
            if (field != null && (text.charAt(0) == ' ' || text.charAt(0) == '\t')) {
                field += "\r\n" + text;
                continue;
            }
            // Stores the previous field before a new one starts; on the first line field is null
            // and nothing is added.
            addField(part, field);
            field = text;
        }
        // Stores the last field, which the loop never stores when the block ends at a blank line
        // or at end.
        addField(part, field);
        pos = Math.min(pos, end);

        String contentType = part.getContentType();
        String boundary = MimeUtility.getHeaderParameter(contentType, "boundary");
        String mimeType = MimeUtility.getHeaderParameter(contentType, null);
        if (boundary != null && MimeUtility.mimeTypeMatches(mimeType, "multipart/*")) {
            // substring(10) drops the 10 characters of "multipart/", so "multipart/Mixed" gives
            // the subtype "mixed".
            MimeMultipart multipart = new MimeMultipart(mimeType.substring(10).toLowerCase());
            part.setBody(multipart);
            parseMultipart(multipart, boundary, data, pos, end);
        } else {
            // Only the first Content-Transfer-Encoding counts; with none, the body is copied
            // unchanged.
            String[] encoding = part.getHeader("Content-Transfer-Encoding");
            part.setBody(decodeBody(encoding == null ? null : encoding[0].trim(), data, pos, end));
        }
    }

    private static void addField(Part part, String field) throws MessagingException {
        // A line with no colon, or one that starts with a colon (index 0), adds no field.
        int colon = field == null ? -1 : field.indexOf(':');
        if (colon > 0) {
            part.addHeader(field.substring(0, colon).trim(), field.substring(colon + 1).trim());
        }
    }

    /** The parts lie between "--boundary" lines; the line break before a delimiter is its own. */
    private static void parseMultipart(MimeMultipart multipart, String boundary, byte[] data,
            int pos, int end) throws IOException, MessagingException {
        String delimiter = "--" + boundary;
        // -1 while in the preamble; text before the first delimiter belongs to no part.
        int partStart = -1;
        while (pos < end) {
            int eol = lineEnd(data, pos, end);
            String text = line(data, pos, eol);
            if (text.startsWith(delimiter)) {
                if (partStart >= 0) {
                    // Trims the line break before the delimiter, so "abc\r\n--b" gives a part
                    // ending at "c".
                    int partEnd = pos;
                    if (partEnd > partStart && data[partEnd - 1] == '\n') partEnd--;
                    if (partEnd > partStart && data[partEnd - 1] == '\r') partEnd--;
                    MimeBodyPart bodyPart = new MimeBodyPart();
                    parsePart(bodyPart, data, partStart, partEnd);
                    multipart.addBodyPart(bodyPart);
                }
                // The closing delimiter ends the parse, so any epilogue after it is ignored.
                if (text.trim().equals(delimiter + "--")) {
                    return;
                }
                partStart = eol + 1;
            }
            pos = eol + 1;
        }
        // The partStart < end check skips creating an empty part when a delimiter was the last
        // line.
        if (partStart >= 0 && partStart < end) {
            // No closing delimiter (a cut message): the rest is the last part.
            MimeBodyPart bodyPart = new MimeBodyPart();
            parsePart(bodyPart, data, partStart, end);
            multipart.addBodyPart(bodyPart);
        }
    }

    private static Body decodeBody(String encoding, byte[] data, int start, int end)
            throws IOException {
        byte[] decoded;
        if ("base64".equalsIgnoreCase(encoding)) {
            byte[] raw = new byte[end - start];
            System.arraycopy(data, start, raw, 0, raw.length);
            // The MIME decoder skips line breaks and characters outside the base64 alphabet.
            decoded = Base64.getMimeDecoder().decode(raw);
        } else if ("quoted-printable".equalsIgnoreCase(encoding)) {
            decoded = MimeUtility.decodeQuotedPrintable(data, start, end);
        } else {
            // 7bit, 8bit, binary and unknown encodings keep the bytes as they are.
            decoded = new byte[end - start];
            System.arraycopy(data, start, decoded, 0, decoded.length);
        }
        BinaryTempFileBody body = new BinaryTempFileBody();
        OutputStream out = body.getOutputStream();
        try {
            out.write(decoded);
        } finally {
            // Closed in finally, so the temp-file stream is released even when the write fails.
            out.close();
        }
        return body;
    }
}
