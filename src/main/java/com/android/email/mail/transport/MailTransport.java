/*
 * Opens and holds one socket to the host and port of a HostAuth, wrapping it in SSL at once or
 * later through reopenTls, and exposes buffered streams plus line-based read and write helpers.
 * open must come before any I/O. reopenTls replaces the streams, so callers should fetch them
 * again afterwards. Connection failures surface as MessagingException of the I/O error type.
 */
package com.android.email.mail.transport;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.HostAuth;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** The socket to a mail server from a HostAuth: plain, SSL, or upgraded by STARTTLS. */
public class MailTransport {
    /**
     * Both timeouts are in milliseconds: the connect waits at most 10 seconds and each read at
     * most 60 seconds.
     */
    private static final int SOCKET_CONNECT_TIMEOUT = 10000;
    private static final int SOCKET_READ_TIMEOUT = 60000;

    private final HostAuth mHostAuth;
    private Socket mSocket;
    private InputStream mIn;
    private OutputStream mOut;

    public MailTransport(HostAuth hostAuth) {
        mHostAuth = hostAuth;
    }

    private SSLSocketFactory sslFactory() throws IOException {
        if (!mHostAuth.shouldTrustAllServerCerts()) {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) { }
                public void checkServerTrusted(X509Certificate[] c, String a) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            return ctx.getSocketFactory();
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    public void open() throws MessagingException {
        try {
            Socket s = new Socket();
            // The TCP connection is made first with its own timeout, then wrapped in SSL for SSL
            // accounts; the true flag makes closing the SSL socket close the plain one too.
            s.connect(new InetSocketAddress(mHostAuth.mAddress, mHostAuth.mPort),
                    SOCKET_CONNECT_TIMEOUT);
            if (mHostAuth.shouldUseSsl()) {
                s = sslFactory().createSocket(s, mHostAuth.mAddress, mHostAuth.mPort, true);
                verifyHostname(s);
            }
            setSocket(s);
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        }
    }

    /**
     * Wraps the already connected socket, so it must follow open and the protocol's STARTTLS or
     * STLS reply.
     */
    public void reopenTls() throws MessagingException {
        try {
            Socket s = sslFactory().createSocket(mSocket, mHostAuth.mAddress, mHostAuth.mPort,
                    true);
            verifyHostname(s);
            setSocket(s);
        } catch (IOException e) {
            throw new MessagingException(MessagingException.IOERROR, e.toString(), e);
        }
    }

    private void verifyHostname(Socket s) throws IOException {
        if (mHostAuth.shouldTrustAllServerCerts()) return;
        SSLSocket ssl = (SSLSocket) s;
        // The handshake is forced here so that a session exists for the hostname check; a mismatch
        // closes the socket and throws.
        ssl.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier()
                .verify(mHostAuth.mAddress, ssl.getSession())) {
            ssl.close();
            throw new SSLPeerUnverifiedException("Certificate hostname not valid for "
                    + mHostAuth.mAddress);
        }
    }

    private void setSocket(Socket s) throws IOException {
        mSocket = s;
        mSocket.setSoTimeout(SOCKET_READ_TIMEOUT);
        // New buffered streams are built on each call, so after reopenTls reads and writes go
        // through the TLS layer.
        mIn = new BufferedInputStream(s.getInputStream(), 1024);
        mOut = new BufferedOutputStream(s.getOutputStream(), 512);
    }

    public boolean canTryTls() {
        return (mHostAuth.mFlags & HostAuth.FLAG_TLS) != 0;
    }

    /** TLS alone requires it; auto-TLS (the SSL bit too) goes on without it. */
    public boolean requiresTls() {
        // The POP3 and SMTP open methods throw TLS_REQUIRED when this is true and the server
        // offered no upgrade.
        return canTryTls() && (mHostAuth.mFlags & HostAuth.FLAG_SSL) == 0;
    }

    public void setSoTimeout(int timeoutMillis) throws IOException {
        mSocket.setSoTimeout(timeoutMillis);
    }

    public boolean isOpen() {
        return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
    }

    public InputStream getInputStream() {
        return mIn;
    }

    public OutputStream getOutputStream() {
        return mOut;
    }

    public String getHost() {
        return mHostAuth.mAddress;
    }

    /** Writes the line with CRLF and flushes. */
    public void writeLine(String s) throws IOException {
        // The text is encoded as UTF-8, while readLine maps each received byte to one char.
        mOut.write(s.getBytes(StandardCharsets.UTF_8));
        mOut.write('\r');
        mOut.write('\n');
        mOut.flush();
    }

    /** A line without its CRLF. */
    public String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        // CRs are dropped wherever they appear and LF ends the line; at end of stream the partial
        // line is returned, and only an empty one throws.
        while ((c = mIn.read()) != -1) {
            if (c == '\n') {
                break;
            } else if (c != '\r') {
                sb.append((char) c);
            }
        }
        if (c == -1 && sb.length() == 0) {
            throw new IOException("End of stream reached");
        }
        return sb.toString();
    }

    public void close() {
        try {
            // Closing the socket also ends its streams; with mSocket set to null, isOpen is false
            // afterwards.
            if (mSocket != null) mSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        mSocket = null;
    }
}
