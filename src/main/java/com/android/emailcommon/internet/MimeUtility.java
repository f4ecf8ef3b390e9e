package com.android.emailcommon.internet;

import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Header folding and RFC 2047 words, header parameters, MIME types and part walking. */
public class MimeUtility {
    private static final int MAX_LINE = 76;
    private static final Pattern ENCODED_WORD =
            Pattern.compile("=\\?([^?\\s]+)\\?([bBqQ])\\?([^?\\s]*)\\?=");
    /** ";name=value" with a quoted or plain value. */
    private static final Pattern PARAMETER =
            Pattern.compile(";\\s*([^=;\\s]+)\\s*=\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^;]*)");

    public static String unfold(String s) {
        return s == null ? null : s.replaceAll("\r?\n", "");
    }

    /** Decodes the RFC 2047 encoded words; a word of an unknown charset stays as it is. */
    public static String decode(String s) {
        if (s == null || s.indexOf("=?") < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        Matcher m = ENCODED_WORD.matcher(s);
        int last = 0;
        while (m.find()) {
            String between = s.substring(last, m.start());
            // White space between two encoded words is not part of the text.
            if (last == 0 || between.trim().length() > 0) {
                sb.append(between);
            }
            sb.append(decodeWord(m.group(1), m.group(2), m.group(3), m.group()));
            last = m.end();
        }
        return sb.append(s.substring(last)).toString();
    }

    private static String decodeWord(String charset, String encoding, String text, String raw) {
        try {
            Charset cs = Charset.forName(charset.replaceFirst("\\*.*$", ""));
            byte[] bytes;
            if (encoding.equalsIgnoreCase("B")) {
                bytes = Base64.getMimeDecoder().decode(text);
            } else {
                byte[] q = text.replace('_', ' ').getBytes(StandardCharsets.ISO_8859_1);
                bytes = decodeQuotedPrintable(q, 0, q.length);
            }
            return new String(bytes, cs);
        } catch (IllegalArgumentException e) {
            return raw;
        }
    }

    public static String unfoldAndDecode(String s) {
        return decode(unfold(s));
    }

    static byte[] decodeQuotedPrintable(byte[] in, int start, int end) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(end - start);
        for (int i = start; i < end; i++) {
            int b = in[i];
            if (b != '=') {
                out.write(b);
            } else if (i + 1 < end && in[i + 1] == '\n') {
                i += 1;
            } else if (i + 2 < end && in[i + 1] == '\r' && in[i + 2] == '\n') {
                i += 2;
            } else {
                int hi = i + 2 < end ? Character.digit(in[i + 1], 16) : -1;
                int lo = hi >= 0 ? Character.digit(in[i + 2], 16) : -1;
                if (lo >= 0) {
                    out.write(hi << 4 | lo);
                    i += 2;
                } else {
                    out.write(b);
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Folds a header value at white space so that no line passes 76 characters;
     * usedCharacters counts what stands before the value on the first line ("Name: ").
     */
    public static String fold(String s, int usedCharacters) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        int lineStart = 0;
        int used = usedCharacters;
        int breakAt = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t') {
                breakAt = i;
            }
            if (used + i - lineStart + 1 > MAX_LINE && breakAt > lineStart) {
                sb.append(s, lineStart, breakAt).append("\r\n");
                lineStart = breakAt;
                used = 0;
            }
        }
        return sb.append(s, lineStart, s.length()).toString();
    }

    /**
     * Folds a plain ASCII value; any other value becomes UTF-8 B-encoded words, one per line,
     * each line within 76 characters.
     */
    public static String foldAndEncode2(String s, int usedCharacters) {
        if (!needsEncoding(s)) {
            return fold(s, usedCharacters);
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            int used = (sb.length() == 0) ? usedCharacters : 1;
            // "=?UTF-8?B?" and "?=" take 12 characters, and 4 base64 characters carry 3 bytes.
            int maxBytes = Math.max(3, (MAX_LINE - used - 12) / 4 * 3);
            int j = i;
            int bytes = 0;
            while (j < s.length()) {
                int cp = s.codePointAt(j);
                int n = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
                if (bytes + n > maxBytes && j > i) {
                    break;
                }
                bytes += n;
                j += Character.charCount(cp);
            }
            if (sb.length() > 0) {
                sb.append("\r\n ");
            }
            sb.append("=?UTF-8?B?").append(Base64.getEncoder().encodeToString(
                    s.substring(i, j).getBytes(StandardCharsets.UTF_8))).append("?=");
            i = j;
        }
        return sb.toString();
    }

    private static boolean needsEncoding(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x7f || (c < 0x20 && c != '\t')) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a null name, the value before the first ';' (e.g. the MIME type); otherwise the value
     * of the named parameter without its quotes, or null.
     */
    public static String getHeaderParameter(String header, String name) {
        if (header == null) {
            return null;
        }
        header = unfold(header);
        if (name == null) {
            int semi = header.indexOf(';');
            return (semi < 0 ? header : header.substring(0, semi)).trim();
        }
        Matcher m = PARAMETER.matcher(header);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(name)) {
                String value = m.group(2).trim();
                if (value.startsWith("\"")) {
                    int end = value.length() > 1 && value.endsWith("\"")
                            ? value.length() - 1 : value.length();
                    value = value.substring(1, end).replaceAll("\\\\(.)", "$1");
                }
                return value;
            }
        }
        return null;
    }

    /** Whether the type matches a pattern such as "image/*" (without case). */
    public static boolean mimeTypeMatches(String mimeType, String matchAgainst) {
        if (mimeType == null || matchAgainst == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (String piece : matchAgainst.split("\\*", -1)) {
            if (regex.length() > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(piece));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE)
                .matcher(mimeType).matches();
    }

    /**
     * Walks the part tree: plain and HTML texts that are not attachments are viewables, every
     * other leaf (inline images included) is an attachment.
     */
    public static void collectParts(Part part, ArrayList<Part> viewables,
            ArrayList<Part> attachments) throws MessagingException {
        Body body = part.getBody();
        if (body instanceof MimeMultipart) {
            MimeMultipart mp = (MimeMultipart) body;
            for (int i = 0; i < mp.getCount(); i++) {
                collectParts(mp.getBodyPart(i), viewables, attachments);
            }
            return;
        }
        String disposition = getHeaderParameter(part.getDisposition(), null);
        String mimeType = part.getMimeType();
        if (!"attachment".equalsIgnoreCase(disposition)
                && (mimeTypeMatches(mimeType, "text/plain")
                        || mimeTypeMatches(mimeType, "text/html"))) {
            viewables.add(part);
        } else {
            attachments.add(part);
        }
    }
}
