/*
 * Runs one IMAP session over a MailTransport. open connects, reads the greeting, learns the
 * capabilities, upgrades with STARTTLS when it can, then logs in with CRAM-MD5, DIGEST-MD5 or
 * plain LOGIN, in that order of preference. Commands go out under increasing numeric tags, and
 * every response read is also kept in mResponses until destroyResponses clears it. sendCommand
 * calls open itself, so after close the next command reconnects and logs in again. ImapFolder
 * drives the session through executeSimpleCommand, through sendCommand followed by readResponse,
 * and through writeLine.
 */
package com.android.email.mail.store;

import com.android.email.mail.store.imap.ImapResponse;
import com.android.email.mail.store.imap.ImapResponseParser;
import com.android.email.mail.transport.MailTransport;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.HostAuth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** One IMAP session: connects, logs in and runs tagged commands. */
public class ImapConnection {
    private final ImapStore mStore;
    /**
     * Package-visible so ImapFolder can write APPEND literal bytes to its output stream.
     */
    MailTransport mTransport;
    private ImapResponseParser mParser;
    /**
     * Last tag used; the first command gets tag 1, and reconnecting does not reset the count.
     */
    private int mNextCommandTag;
    /**
     * Upper-cased capability words with a space on each side, so isCapable matches whole words
     * only; empty until the first CAPABILITY reply.
     */
    private String mCapabilities = "";
    private ArrayList<ImapResponse> mResponses = new ArrayList<ImapResponse>();

    ImapConnection(ImapStore store) {
        mStore = store;
    }

    void open() throws IOException, MessagingException {
        // An open transport means the session is already set up; this check also ends the
        // recursion when open's own commands go through sendCommand, because the transport is open
        // by then.
        if (mTransport != null && mTransport.isOpen()) {
            return;
        }
        HostAuth hostAuth = mStore.getHostAuth();
        mTransport = new MailTransport(hostAuth);
        mTransport.open();
        mParser = new ImapResponseParser(mTransport.getInputStream());
        // Reads the server greeting before any command is sent.
        readResponse();
        queryCapabilities();
        // After STARTTLS the earlier capability list is stale, so the parser is rebuilt on the TLS
        // stream and CAPABILITY is asked again. If the transport demands TLS but STARTTLS is
        // unavailable, the session stops here before any credentials are sent.
        if (mTransport.canTryTls() && isCapable("STARTTLS")) {
            executeSimpleCommand("STARTTLS");
            mTransport.reopenTls();
            mParser = new ImapResponseParser(mTransport.getInputStream());
            queryCapabilities();
        } else if (mTransport.requiresTls()) {
            throw new MessagingException(MessagingException.TLS_REQUIRED);
        }
        login(hostAuth.mLogin, hostAuth.mPassword);
        // Drops the greeting, capability and login responses so they do not accumulate.
        destroyResponses();
    }

    private void queryCapabilities() throws IOException, MessagingException {
        for (ImapResponse r : executeSimpleCommand("CAPABILITY")) {
            if (r.isDataResponse(0, "CAPABILITY")) {
                // Example: "* CAPABILITY IMAP4rev1 STARTTLS AUTH=PLAIN" gives " IMAP4REV1 STARTTLS
                // AUTH=PLAIN ".
                StringBuilder sb = new StringBuilder(" ");
                for (int i = 1; i < r.size(); i++) {
                    sb.append(r.getStringOrEmpty(i).getString().toUpperCase()).append(' ');
                }
                mCapabilities = sb.toString();
            }
        }
    }

    boolean isCapable(String capability) {
        return mCapabilities.contains(" " + capability.toUpperCase() + " ");
    }

    private void login(String user, String pass) throws IOException, MessagingException {
        try {
            if (isCapable("AUTH=CRAM-MD5")) {
                ImapResponse r = sendAndRead("AUTHENTICATE CRAM-MD5");
                // Token 0 of the continuation line is the server challenge; the reply computed
                // from it goes back as one line.
                r = continueWith(CramMD5.getAuthResponse(r.getStringOrEmpty(0).getString(), user,
                        pass));
                checkLogin(r);
            } else if (isCapable("AUTH=DIGEST-MD5")) {
                DigestMD5 digest = new DigestMD5("imap/" + mTransport.getHost());
                ImapResponse r = sendAndRead("AUTHENTICATE DIGEST-MD5");
                r = continueWith(digest.getClientAuth(mTransport.getHost(), user, pass,
                        r.getStringOrEmpty(0).getString()));
                // A second continuation carries the server's rspauth. An empty line accepts it and
                // "*" cancels the exchange; the tagged reply that follows gives the result.
                if (r.isContinuationRequest()) {
                    boolean valid = digest.isValidate(r.getStringOrEmpty(0).getString());
                    r = continueWith(valid ? "" : "*");
                }
                checkLogin(r);
            } else {
                executeSimpleCommand("LOGIN " + quote(user) + " " + quote(pass), true);
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new MessagingException(MessagingException.GENERAL_SECURITY, e.toString());
        } catch (MessagingException e) {
            // I/O errors pass through so callers can tell a lost connection from rejected
            // credentials; every other MessagingException, including a NO to LOGIN, becomes an
            // AuthenticationFailedException.
            if (e.getExceptionType() == MessagingException.IOERROR) throw e;
            throw new AuthenticationFailedException(e.getMessage());
        }
    }

    private ImapResponse sendAndRead(String command) throws IOException, MessagingException {
        sendCommand(command, false);
        return readResponse();
    }

    /** Sends a SASL reply and returns the next continuation or the tagged result. */
    private ImapResponse continueWith(String line) throws IOException, MessagingException {
        mTransport.writeLine(line);
        ImapResponse r;
        do {
            r = readResponse();
        } while (!r.isTagged() && !r.isContinuationRequest());
        return r;
    }

    private void checkLogin(ImapResponse r) throws MessagingException {
        if (!r.isTagged() || !r.isOk()) {
            throw new AuthenticationFailedException(r.getStatusResponseTextOrEmpty().getString());
        }
    }

    private static String quote(String s) {
        // Backslashes are doubled first, then quotes escaped: the value a"b is sent as "a\"b", and
        // null is sent as an empty quoted string.
        return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    /** Sends the command under a new tag and returns the tag. */
    public String sendCommand(String command, boolean sensitive)
            throws IOException, MessagingException {
        // Reconnects and logs in again when the transport is closed.
        open();
        // Pre-increment, so tags run 1, 2, 3 for the life of this object.
        String tag = Integer.toString(++mNextCommandTag);
        mTransport.writeLine(tag + " " + command);
        return tag;
    }

    /** Writes an untagged line, e.g. DONE ending an IDLE. */
    void writeLine(String line) throws IOException {
        mTransport.writeLine(line);
    }

    public ImapResponse readResponse() throws IOException, MessagingException {
        ImapResponse r = mParser.readResponse();
        // Every response is also kept in mResponses until destroyResponses or keepResponses.
        mResponses.add(r);
        return r;
    }

    public List<ImapResponse> executeSimpleCommand(String command)
            throws IOException, MessagingException {
        return executeSimpleCommand(command, false);
    }

    /** Runs the command; all its responses, the tagged one last. A tagged NO or BAD throws. */
    public List<ImapResponse> executeSimpleCommand(String command, boolean sensitive)
            throws IOException, MessagingException {
        sendCommand(command, sensitive);
        return getCommandResponses();
    }

    List<ImapResponse> getCommandResponses() throws IOException, MessagingException {
        ArrayList<ImapResponse> responses = new ArrayList<ImapResponse>();
        ImapResponse r;
        do {
            r = readResponse();
            responses.add(r);
        } while (!r.isTagged());
        // The tagged response ends the loop and is the last entry in the list; untagged responses
        // before it are returned to the caller too.
        if (!r.isOk()) {
            throw new MessagingException(r.getStatusResponseTextOrEmpty().getString());
        }
        return responses;
    }

    /** Lets the responses read so far outlive the next destroyResponses(). */
    public void keepResponses() {
        // Swaps in a new list instead of clearing the old one, so responses already gathered are
        // not emptied by a later destroyResponses.
        mResponses = new ArrayList<ImapResponse>();
    }

    public void destroyResponses() {
        mResponses.clear();
    }

    public boolean isTransportOpenForTest() {
        return mTransport != null && mTransport.isOpen();
    }

    public void close() {
        if (mTransport != null) {
            // Nulling the transport makes the next open or sendCommand reconnect.
            mTransport.close();
            mTransport = null;
        }
    }
}
