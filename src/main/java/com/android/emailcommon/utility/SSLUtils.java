/*
 * Builds TLS socket factories for the httpclient connection layer. Each factory wraps an
 * SSLContext given an optional key manager for a client certificate and, when insecure, a trust
 * manager that accepts any chain. KeyChainKeyManager presents one fixed KeyChain alias.
 * TrackingKeyManager presents nothing but records when a server asked for a certificate, so a
 * caller can tell that an auth failure came from a missing certificate. HttpSocketFactory
 * completes the handshake right after connecting and then checks the host name unless insecure.
 */
package com.android.emailcommon.utility;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/** Socket factories for the mail connections, with client certificates from the KeyChain. */
public class SSLUtils {

    /** Client-side key manager; it never serves a server socket. */
    private abstract static class ClientKeyManager extends X509ExtendedKeyManager {
        /**
         * Returns null, so these managers never supply a server identity.
         */
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        /**
         * Not relied on: chooseClientAlias names the alias directly.
         */
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }
    }

    /** Presents the key and chain of one KeyChain alias. */
    public static class KeyChainKeyManager extends ClientKeyManager {
        private final String mAlias;
        private final X509Certificate[] mChain;
        private final PrivateKey mKey;

        private KeyChainKeyManager(String alias, X509Certificate[] chain, PrivateKey key) {
            mAlias = alias;
            mChain = chain;
            mKey = key;
        }

        /** Loads the alias from the KeyChain; fails when it or its key cannot be read. */
        public static KeyChainKeyManager fromAlias(Context context, String alias)
                throws CertificateException {
            // Both the chain and the key are required; if either is null, CertificateException is
            // thrown.
            try {
                X509Certificate[] chain = KeyChain.getCertificateChain(context, alias);
                PrivateKey key = KeyChain.getPrivateKey(context, alias);
                if (chain == null || key == null) {
                    throw new CertificateException("Can't access certificate from keystore");
                }
                return new KeyChainKeyManager(alias, chain, key);
            } catch (KeyChainException | InterruptedException e) {
                throw new CertificateException(e);
            }
        }

        /**
         * Returns the same alias whatever key types or issuers the server accepts. The getters
         * below ignore their alias argument.
         */
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            return mAlias;
        }

        public X509Certificate[] getCertificateChain(String alias) {
            return mChain;
        }

        public PrivateKey getPrivateKey(String alias) {
            return mKey;
        }
    }

    /** Presents nothing, but notes when a server asked for a client certificate. */
    public static class TrackingKeyManager extends ClientKeyManager {
        /**
         * 0 until the first request; the time is in wall-clock milliseconds.
         */
        private volatile long mLastTimeCertRequested = 0;

        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            // Called during the handshake when the server requests a certificate. Returning null
            // sends none, and the handshake goes on without one.
            mLastTimeCertRequested = System.currentTimeMillis();
            return null;
        }

        public X509Certificate[] getCertificateChain(String alias) {
            return null;
        }

        public PrivateKey getPrivateKey(String alias) {
            return null;
        }

        public long getLastCertReqTime() {
            return mLastTimeCertRequested;
        }
    }

    /** Accepts every server certificate, for accounts set to trust all certificates. */
    private static class InsecureTrustManager implements X509TrustManager {
        /**
         * Throwing nothing means every chain is accepted.
         */
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            // Lists no issuers to hint at.
            return new X509Certificate[0];
        }
    }

    /**
     * An httpclient socket factory over TLS presenting the key manager's client certificate;
     * insecure accepts any server certificate and host name.
     */
    public static LayeredSocketFactory getHttpSocketFactory(boolean insecure,
            KeyManager keyManager) {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // A null key-manager or trust-manager array makes the SSLContext use the platform
            // default, and a null random source uses the default too.
            ctx.init(keyManager == null ? null : new KeyManager[] { keyManager },
                    insecure ? new TrustManager[] { new InsecureTrustManager() } : null, null);
            return new HttpSocketFactory(ctx.getSocketFactory(), insecure);
        } catch (GeneralSecurityException e) {
            // Context setup failures become unchecked, so callers building schemes need no checked
            // handling.
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("deprecation")
    private static class HttpSocketFactory implements LayeredSocketFactory {
        private final javax.net.ssl.SSLSocketFactory mFactory;
        private final boolean mInsecure;

        HttpSocketFactory(javax.net.ssl.SSLSocketFactory factory, boolean insecure) {
            mFactory = factory;
            mInsecure = insecure;
        }

        public Socket createSocket() throws IOException {
            return mFactory.createSocket();
        }

        public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
                int localPort, HttpParams params) throws IOException {
            // Reuses the socket from createSocket when given. The cast holds because mFactory is
            // an SSL factory.
            SSLSocket socket = (SSLSocket) (sock != null ? sock : createSocket());
            if (localAddress != null || localPort > 0) {
                // Binds only when a local address or port was asked for. Math.max turns a negative
                // port into 0, which means any free port.
                socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
            }
            // Connection timeout comes from the params; 0 means wait without limit.
            socket.connect(new InetSocketAddress(host, port),
                    HttpConnectionParams.getConnectionTimeout(params));
            // The read timeout is applied once connected and also covers the handshake in verify.
            socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            verify(socket, host);
            return socket;
        }

        /**
         * Layers TLS over an already connected socket, for example one opened through a proxy.
         */
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException {
            SSLSocket ssl = (SSLSocket) mFactory.createSocket(socket, host, port, autoClose);
            verify(ssl, host);
            return ssl;
        }

        /**
         * Every socket from this factory is TLS.
         */
        public boolean isSecure(Socket sock) {
            return true;
        }

        private void verify(SSLSocket socket, String host) throws IOException {
            // Forces the handshake now, so certificate errors surface here and the session is
            // ready for the host check.
            socket.startHandshake();
            // The platform's default verifier matches the host against the session's certificate.
            // On a mismatch the socket is closed before throwing, so no open connection is left
            // behind.
            if (!mInsecure && !HttpsURLConnection.getDefaultHostnameVerifier()
                    .verify(host, socket.getSession())) {
                socket.close();
                throw new SSLPeerUnverifiedException("Certificate does not match " + host);
            }
        }
    }
}
