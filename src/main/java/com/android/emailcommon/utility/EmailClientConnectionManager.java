package com.android.emailcommon.utility;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

import java.security.cert.CertificateException;

/**
 * Connection manager of the Exchange client. Its schemes are "http", "https" and "httpts" (SSL
 * trusting every server certificate), and for a client certificate the same with
 * "+clientCert+alias" (see makeScheme).
 */
@SuppressWarnings("deprecation")
public class EmailClientConnectionManager extends ThreadSafeClientConnManager {
    private static final int STANDARD_PORT = 80;
    private static final int STANDARD_SSL_PORT = 443;
    /**
     * Connections to one server (one route) and in all: the accounts of a server share its
     * manager, and each pushing account keeps one open for its Ping while syncs and commands
     * need their own.
     */
    private static final int MAX_CONNECTIONS = 20;

    private final SSLUtils.TrackingKeyManager mTrackingKeyManager;

    private EmailClientConnectionManager(SchemeRegistry registry,
            SSLUtils.TrackingKeyManager keyManager) {
        super(registry);
        setMaxTotal(MAX_CONNECTIONS);
        setDefaultMaxPerRoute(MAX_CONNECTIONS);
        mTrackingKeyManager = keyManager;
    }

    /** A manager whose scheme of the connection (ssl or not) defaults to the port. */
    public static EmailClientConnectionManager newInstance(boolean ssl, int port) {
        SSLUtils.TrackingKeyManager keyManager = new SSLUtils.TrackingKeyManager();
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
                ssl ? STANDARD_PORT : port));
        registry.register(new Scheme("https", SSLUtils.getHttpSocketFactory(false, keyManager),
                ssl ? port : STANDARD_SSL_PORT));
        registry.register(new Scheme("httpts", SSLUtils.getHttpSocketFactory(true, keyManager),
                ssl ? port : STANDARD_SSL_PORT));
        return new EmailClientConnectionManager(registry, keyManager);
    }

    /** Adds the scheme that presents the client certificate of the alias, once. */
    public synchronized void registerClientCert(Context context, String alias,
            boolean trustAllServerCerts, int port) throws CertificateException {
        SchemeRegistry registry = getSchemeRegistry();
        String name = makeScheme(true, trustAllServerCerts, alias);
        if (registry.get(name) == null) {
            registry.register(new Scheme(name, SSLUtils.getHttpSocketFactory(trustAllServerCerts,
                    SSLUtils.KeyChainKeyManager.fromAlias(context, alias)), port));
        }
    }

    public static String makeScheme(boolean useSsl, boolean trustAllServerCerts,
            String clientCertAlias) {
        String scheme = !useSsl ? "http" : trustAllServerCerts ? "httpts" : "https";
        return TextUtils.isEmpty(clientCertAlias) ? scheme
                : scheme + "+clientCert+" + clientCertAlias;
    }

    /**
     * Whether a server asked, since the time, for a client certificate that the connection did
     * not have (an auth error then means a certificate is needed).
     */
    public boolean hasDetectedUnsatisfiedCertReq(long since) {
        return mTrackingKeyManager.getLastCertReqTime() >= since;
    }
}
