/*
 * Turns a byte stream from an IMAP server into ImapResponse objects, one per readResponse call,
 * using a one-byte lookahead. Continuation requests and status responses keep their text as one
 * string. Other responses are split by the recursive parseElements into atoms, quoted strings,
 * literals and nested lists. Each call consumes the whole line including its CRLF.
 */
package com.android.email.mail.store.imap;

import com.android.emailcommon.mail.MessagingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads IMAP responses from the server stream (RFC 3501 §9, with literals). */
public class ImapResponseParser {
    private final InputStream mIn;
    /**
     * -2 means no byte is buffered; -1 from the stream stays here as a peeked end of stream until
     * read throws.
     */
    private int mPeek = -2;

    public ImapResponseParser(InputStream in) {
        mIn = in;
    }

    private int peek() throws IOException {
        if (mPeek == -2) {
            mPeek = mIn.read();
        }
        return mPeek;
    }

    private int read() throws IOException {
        int c = peek();
        // Clearing the lookahead consumes the byte; end of stream becomes an IOException rather
        // than a returned value.
        mPeek = -2;
        if (c < 0) {
            throw new IOException("End of stream reached");
        }
        return c;
    }

    private void expect(char c) throws IOException, MessagingException {
        int r = read();
        if (r != c) {
            throw new MessagingException("Expected '" + c + "' but got '" + (char) r + "'");
        }
    }

    public ImapResponse readResponse() throws IOException, MessagingException {
        ImapResponse response;
        int c = peek();
        if (c == '+') {
            read();
            response = new ImapResponse(null, true);
            if (peek() == ' ') read();
            response.add(new ImapString(readLineText()));
            return response;
        }
        // A tagged line starts with its tag atom and an untagged one with '*', which is consumed
        // only after the tag is decided.
        String tag = (c == '*') ? null : readAtom();
        if (c == '*') read();
        response = new ImapResponse(tag, false);
        expect(' ');
        String first = readAtom();
        response.add(new ImapString(first));
        if (ImapResponse.isStatusResponse(first)) {
            // A status response may carry a [code] list before its text, e.g. "OK [ALERT] text"
            // stores OK, the list (ALERT) and "text".
            if (peek() == ' ') read();
            if (peek() == '[') {
                read();
                ImapList code = new ImapList();
                parseElements(code, ']');
                response.add(code);
                if (peek() == ' ') read();
            }
            response.add(new ImapString(readLineText()));
        } else {
            // Data responses stop at CR, which parseElements leaves unread so that CR and LF are
            // checked here.
            parseElements(response, '\r');
            expect('\r');
            expect('\n');
        }
        return response;
    }

    private String readLineText() throws IOException, MessagingException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = read()) != '\r') {
            sb.append((char) c);
        }
        expect('\n');
        return sb.toString();
    }

    /** Adds elements to list until the end char (not consumed when it is '\r'). */
    private void parseElements(ImapList list, char end) throws IOException, MessagingException {
        while (true) {
            int c = peek();
            if (c == end) {
                // Closing brackets are consumed, but CR is left for the caller, which also has to
                // verify the LF.
                if (end != '\r') read();
                return;
            }
            if (c == ' ') {
                read();
            } else if (c == '(' || c == '[') {
                read();
                ImapList sub = new ImapList();
                parseElements(sub, c == '(' ? ')' : ']');
                list.add(sub);
            } else if (c == '"') {
                read();
                list.add(new ImapString(readQuoted()));
            } else if (c == '{') {
                list.add(new ImapString(readLiteral()));
            } else if (c == '\r') {
                throw new MessagingException("Unexpected end of line");
            } else if (c < 0) {
                throw new IOException("End of stream reached");
            } else {
                String atom = readAtom();
                // NIL becomes the shared empty string, so NIL and an empty quoted string look
                // alike to callers.
                list.add("NIL".equalsIgnoreCase(atom) ? ImapString.EMPTY : new ImapString(atom));
            }
        }
    }

    /** An atom; a [section] inside it (BODY[1.2]) belongs to the atom. */
    private String readAtom() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = peek()) >= 0 && c != ' ' && c != '(' && c != ')' && c != '\r' && c != ']'
                && c != '{' && c != '"') {
            // A bracket at the start of an atom begins a list, but one inside an atom starts a
            // section kept whole, e.g. BODY[1.2] reads as a single atom.
            if (c == '[' && sb.length() == 0) break;
            sb.append((char) read());
            if (c == '[') {
                while ((c = read()) != ']') {
                    sb.append((char) c);
                }
                sb.append(']');
            }
        }
        return sb.toString();
    }

    private String readQuoted() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = read()) != '"') {
            // A backslash escapes the next char, so \" yields a quote and \\ yields a backslash.
            sb.append((char) (c == '\\' ? read() : c));
        }
        return sb.toString();
    }

    private byte[] readLiteral() throws IOException, MessagingException {
        expect('{');
        StringBuilder n = new StringBuilder();
        int c;
        while ((c = read()) != '}') {
            n.append((char) c);
        }
        expect('\r');
        expect('\n');
        // The plus of a non-synchronising literal such as {5+} is removed before the size is
        // parsed; exactly that many following bytes are then read raw.
        int size = Integer.parseInt(n.toString().replace("+", ""));
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        for (int i = 0; i < size; i++) {
            out.write(read());
        }
        return out.toByteArray();
    }
}
