package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestGetAttachment;
import com.rentebex.eas.engine.protocol.client.response.ResponseGetAttachment;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/**
 * The {@link CommandGetAttachment} represents GetAttachment command.
 */
public final class CommandGetAttachment extends
        EASCommandBase<RequestGetAttachment, ResponseGetAttachment> {

    /** Logger. **/
    private static final Log log = AndLogFactory
            .getLog(CommandGetAttachment.class);

    /** Timeout. **/
    private int mTimeout = -1;

    /**
     * @param context
     *            Application context.
     * @param userInfo
     *            User information.
     * @param attachmentName
     *            Attachment name.
     * @throws EASClientException
     *             Parsing XML data to WBXML data failed.
     * @throws EASVersionException
     *             HTTP response header does not include valid MS-ASProtocol.
     * @throws PolicyException
     *             Security policy is not adopted.
     * @throws MalformedURLException
     *             URL for HTTP POST is invalid.
     * @throws ProtocolException
     *             Failed to set HTTP POST method.
     * @throws ClientProtocolException
     *             Failed to execute HTTP POST.
     * @throws SSLException
     *             SSL handshake failure occurred.
     * @throws UnknownHostException
     *             The host is unknown.
     * @throws SocketException
     *             Failed to socket IO operation.
     * @throws SocketTimeoutException
     *             Socket time-out has exceeded.
     * @throws InterruptedIOException
     *             The network thread is interrupted accidentally.
     * @throws IOException
     *             HTTP post failure occurred.
     */
    public CommandGetAttachment(final Context context,
            final Properties userInfo, final String attachmentName)
            throws EASClientException, EASVersionException, PolicyException,
            MalformedURLException, ProtocolException, ClientProtocolException,
            HttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException, InterruptedIOException,
            IOException {
        // Must come first: the request below is built on the inherited mClient.
        super(context, userInfo);
        try {
            // The command's own timeout replaces the -1 default. It is reported to the notifier
            // before and after execution.
            mTimeout = RequestGetAttachment.COMMAND.timeout();
            // Only a URI failure is caught here, wrapped as EASClientException. No element is
            // logged.
            mRequest = new RequestGetAttachment(mClient, attachmentName);
            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(final CommandNotifier notifier)
            throws HttpResponseException, SocketException,
            SocketTimeoutException, UnknownHostException, SSLException,
            PolicyException, EASClientException, InterruptedIOException,
            IOException {
        // Listeners are told about the request and its timeout before it is sent.
        notifier.onRequestPrepared(mRequest, mTimeout);
        HttpResponse response = null;
        try {
            response = mClient.execute(mRequest);
        } finally {
            // This runs even if execute throws. The notifier then receives a null response.
            notifier.onRequestExecuted(mRequest, response, mTimeout);
        }
        try {
            // Unlike the folder commands, there is no WBXML handling and no provisioning check
            // here. Only an HTTP status error is translated.
            mResponse = new ResponseGetAttachment(response);
            log.debug(mResponse);
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (HttpResponseException e) {
            // response is non-null here because execute returned before parsing.
            StatusLine statusLine = response.getStatusLine();
            log.error(" === GetAttachment response === \n" + statusLine);
            switch (statusLine.getStatusCode()) {
            // Only 449 becomes PolicyException. 403 and every other status rethrow the original
            // HttpResponseException.
            case 449:
                throw new PolicyException(statusLine.getReasonPhrase());
            default:
                throw e;
            }
        }
    }
}
