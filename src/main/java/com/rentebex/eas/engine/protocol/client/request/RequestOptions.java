/*
 * Builds an HTTP OPTIONS request on the ActiveSync path with Host, Basic Authorization and
 * User-Agent headers. Unlike the other requests here, it extends the Apache HttpOptions class
 * directly, and toString renders its request line and headers as text.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.EAS;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;

import junit.framework.Assert;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpOptions;

public class RequestOptions extends HttpOptions {
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.OPTIONS;
    
    /**
     * @param hostUrl Host Header
     * @param userAgent User-Agent Header
     * @param userCredentials base64(username:password)
     */
    public RequestOptions(String hostUrl, String userAgent, String userCredentials) {
        super(EAS.ACTIVESYNC_PATH);

        setHeader("Host", hostUrl);
        // The credentials string is appended to the Basic prefix unchanged, so the caller must
        // pass it already encoded.
        setHeader("Authorization", "Basic " + userCredentials);
        setHeader("User-Agent", userAgent);

        // Throws a JUnit assertion error from the constructor if the request's protocol version is
        // anything other than HTTP/1.1.
        Assert.assertEquals("ActiveSync protocol works on HTTP/1.1 only...", getProtocolVersion(), HttpVersion.HTTP_1_1);
    }

    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
    
    @Override
    public String toString() {
        // Writes the request line and then each header, each line ending in CRLF; no blank line
        // closes the block and no body is added.
        StringBuffer sb = new StringBuffer();
        sb.append(getRequestLine());
        sb.append("\r\n");
        
        for (Header header : getAllHeaders()) {
            sb.append(header);
            sb.append("\r\n");
        }
        return sb.toString();
    }
}
