/*
 * Sends one stored message to an SMTP server over a fresh connection each time. open connects
 * through MailTransport, reads the greeting, sends EHLO, upgrades with STARTTLS when allowed and
 * offered, then authenticates with a method picked from the last EHLO reply. sendMessage issues
 * MAIL FROM, one RCPT TO for each To, Cc and Bcc address, and DATA, then streams the RFC 822 text
 * dot-stuffed with CRLF line ends. Every reply goes through readResponse, which joins multi-line
 * replies and throws on 4xx and 5xx codes.
 */
package com.android.email.mail.transport;

import android.content.Context;
import android.util.Base64;

import com.android.email.mail.Sender;
import com.android.email.mail.store.CramMD5;
import com.android.email.mail.store.DigestMD5;
import com.android.emailcommon.internet.Rfc822Output;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.utility.EmailLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** SMTP submission (RFC 5321) with STARTTLS and AUTH CRAM-MD5, DIGEST-MD5, PLAIN or LOGIN. */
public class SmtpSender extends Sender {
    private static final String TAG = " [SMTP]";

    protected final Context mContext;
    protected final Account mAccount;
    private final HostAuth mHostAuth;
    private MailTransport mTransport;

    public static Sender newInstance(Account account, Context context) throws MessagingException {
        return new SmtpSender(context, account);
    }

    public SmtpSender(Context context, Account account) throws MessagingException {
        mContext = context;
        mAccount = account;
        mHostAuth = account.getOrCreateHostAuthSend(context);
    }

    @Override
    public void open() throws MessagingException {
        try {
            mTransport = new MailTransport(mHostAuth);
            mTransport.open();
            // Reads the server greeting without sending anything.
            executeSimpleCommand(null);
            String localHost = "localhost";
            String result = executeSimpleCommand("EHLO " + localHost);
            if (mTransport.canTryTls() && result.contains("STARTTLS")) {
                executeSimpleCommand("STARTTLS");
                mTransport.reopenTls();
                // EHLO is repeated after STARTTLS because SMTP discards the earlier capabilities;
                // this new reply drives authentication.
                result = executeSimpleCommand("EHLO " + localHost);
            } else if (mTransport.requiresTls()) {
                throw new MessagingException(MessagingException.TLS_REQUIRED,
                        "STARTTLS not offered by server");
            }
            // Authentication is skipped when the login is empty or the password is missing.
            if (mHostAuth.mLogin != null && mHostAuth.mLogin.length() > 0
                    && mHostAuth.mPassword != null) {
                authenticate(result, mHostAuth.mLogin, mHostAuth.mPassword);
            }
        } catch (IOException ioe) {
            EmailLogger.debug(TAG, ioe.toString());
            throw new MessagingException(MessagingException.IOERROR, ioe.toString());
        }
    }

    private void authenticate(String ehlo, String user, String pass)
            throws IOException, MessagingException {
        String auth = null;
        for (String line : ehlo.split("\n")) {
            // Each EHLO line starts with a code and a separator, e.g. "250-AUTH PLAIN LOGIN", so
            // substring(4) is the keyword part; the last AUTH line wins and is padded with spaces
            // so methods match as whole words.
            if (line.length() > 4 && line.substring(4).toUpperCase().startsWith("AUTH")) {
                auth = " " + line.substring(4).toUpperCase() + " ";
            }
        }
        try {
            // Methods are tried in the fixed order CRAM-MD5, DIGEST-MD5, PLAIN, with LOGIN as the
            // fallback even when no AUTH line was seen.
            if (auth != null && auth.contains(" CRAM-MD5 ")) {
                // The challenge is the reply after its four-char code prefix, such as "334 ".
                String challenge = executeSimpleCommand("AUTH CRAM-MD5").substring(4);
                executeSensitiveCommand(CramMD5.getAuthResponse(challenge, user, pass));
            } else if (auth != null && auth.contains(" DIGEST-MD5 ")) {
                DigestMD5 digest = new DigestMD5("smtp/" + mTransport.getHost());
                String challenge = executeSimpleCommand("AUTH DIGEST-MD5").substring(4);
                String rsp = executeSensitiveCommand(digest.getClientAuth(mTransport.getHost(),
                        user, pass, challenge));
                // The server's second reply carries its proof; if DigestMD5 rejects it the login
                // fails, otherwise an empty line completes the exchange.
                if (!digest.isValidate(rsp.substring(4))) {
                    throw new AuthenticationFailedException("Server not verified");
                }
                executeSimpleCommand("");
            } else if (auth != null && auth.contains(" PLAIN ")) {
                // PLAIN sends an empty authorisation identity, then user and password, each
                // preceded by a NUL byte, base64-encoded on one line.
                byte[] data = ("\000" + user + "\000" + pass).getBytes(StandardCharsets.UTF_8);
                executeSensitiveCommand("AUTH PLAIN " + Base64.encodeToString(data,
                        Base64.NO_WRAP));
            } else {
                executeSimpleCommand("AUTH LOGIN");
                executeSensitiveCommand(Base64.encodeToString(user.getBytes(StandardCharsets.UTF_8),
                        Base64.NO_WRAP));
                executeSensitiveCommand(Base64.encodeToString(pass.getBytes(StandardCharsets.UTF_8),
                        Base64.NO_WRAP));
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new MessagingException(MessagingException.GENERAL_SECURITY, e.toString());
        } catch (MessagingException me) {
            // Authentication failures and I/O errors pass through unchanged; any other error reply
            // is reported as an authentication failure.
            if (me instanceof AuthenticationFailedException
                    || me.getExceptionType() == MessagingException.IOERROR) {
                throw me;
            }
            throw new AuthenticationFailedException(me.getMessage());
        }
    }

    @Override
    public void sendMessage(long messageId) throws MessagingException {
        // Closing and then opening gives each message a new connection and login, even when one
        // was already open.
        close();
        open();
        EmailContent.Message message =
                EmailContent.Message.restoreMessageWithId(mContext, messageId);
        if (message == null) {
            throw new MessagingException("Trying to send non-existent message id=" + messageId);
        }
        // Only the first From address is used as the envelope sender.
        Address from = Address.unpackFirst(message.mFrom);
        try {
            executeSimpleCommand("MAIL FROM:<" + from.getAddress() + ">");
            // Each address of To, Cc and Bcc gets its own RCPT TO; one rejected recipient throws
            // and stops the send.
            for (String list : new String[] {message.mTo, message.mCc, message.mBcc}) {
                for (Address address : Address.unpack(list)) {
                    executeSimpleCommand("RCPT TO:<" + address.getAddress() + ">");
                }
            }
            executeSimpleCommand("DATA");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The whole message is built in memory first, so its bytes can be dot-stuffed one by
            // one below.
            Rfc822Output.writeTo(mContext, messageId, data, false, true, false);
            OutputStream out = new EOLConvertingOutputStream(mTransport.getOutputStream());
            boolean lineStart = true;
            for (byte b : data.toByteArray()) {
                // A dot at the start of a line is doubled so the server does not take it for the
                // end of data, e.g. ".x" goes out as "..x".
                if (lineStart && b == '.') {
                    out.write('.');
                }
                out.write(b);
                lineStart = (b == '\n');
            }
            // The terminator is a lone dot line; if the text did not end with LF, a CRLF is added
            // first so the dot starts its own line.
            out.write(lineStart ? ".\r\n".getBytes() : "\r\n.\r\n".getBytes());
            out.flush();
            // Reads the server's reply to the message data, which throws on a 4xx or 5xx result.
            executeSimpleCommand(null);
        } catch (IOException ioe) {
            throw new MessagingException(MessagingException.IOERROR,
                    "Unable to send message", ioe);
        }
    }

    @Override
    public void close() {
        if (mTransport != null) {
            mTransport.close();
            mTransport = null;
        }
    }

    /**
     * Writes the line unconditionally and reads the reply; used for credential lines and challenge
     * answers.
     */
    private String executeSensitiveCommand(String command) throws IOException, MessagingException {
        mTransport.writeLine(command);
        return readResponse(null);
    }

    /**
     * Sends the command (none for null) and returns all reply lines joined by "\n", e.g.
     * "250-host\n250-BURL imap\n250 OK". A 4xx or 5xx reply throws.
     */
    public String executeSimpleCommand(String command) throws IOException, MessagingException {
        if (command != null) {
            mTransport.writeLine(command);
        }
        return readResponse(command);
    }

    private String readResponse(String command) throws IOException, MessagingException {
        StringBuilder sb = new StringBuilder();
        String line;
        // A line whose fourth char is '-' continues the reply, e.g. "250-SIZE", while a line such
        // as "250 OK", or one of three chars or fewer, ends it.
        do {
            line = mTransport.readLine();
            if (sb.length() > 0) sb.append('\n');
            sb.append(line);
        } while (line.length() > 3 && line.charAt(3) == '-');
        // Only the last line's first digit decides the outcome; an empty last line counts as a
        // failure.
        char result = line.length() > 0 ? line.charAt(0) : '5';
        if (result == '4' || result == '5') {
            throw new MessagingException(line);
        }
        return sb.toString();
    }
}
