package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestFileItemOperations;
import com.rentebex.eas.engine.protocol.client.response.ResponseFileItemOperations;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.ItemOperationsElement;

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
 * The {@link CommandFileItemOperations} class represents the ItemOperations
 * command whose response is stored in an attachment folder.
 */
public class CommandFileItemOperations
        extends
        EASCommandBase<RequestFileItemOperations, ResponseFileItemOperations> {

    /** Logger. **/
    private static final Log log = AndLogFactory
            .getLog(CommandItemOperations.class);

    /** Attachment folder. **/
    private String mAttachmentFolder;
    /** Timeout. **/
    private int mTimeout = -1;

    /**
     * @param context
     *            Context of the application.
     * @param userInfo
     *            User information.
     * @param itemOperations
     *            Item operations element.
     * @param attachmentFolder
     *            Attachment folder.
     * @param longId
     *            Long id passed to the request.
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
    public CommandFileItemOperations(final Context context,
            final Properties userInfo,
            final ItemOperationsElement itemOperations,
            final String attachmentFolder, final String longId)
            throws EASClientException, EASVersionException, PolicyException,
            MalformedURLException, ProtocolException,
            ClientProtocolException, HttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException {
        // Must come first: mClient, used to build the request, is inherited from the base class.
        super(context, userInfo);
        mAttachmentFolder = attachmentFolder;
        // The command's own timeout replaces the -1 default. The same value goes to both notifier
        // callbacks below.
        mTimeout = RequestFileItemOperations.COMMAND.timeout();
        try {
            // longId is passed through to the request. A URI failure or a WBXML encoding failure
            // aborts construction with EASClientException. Only the WBXML case logs the offending
            // element.
            mRequest = new RequestFileItemOperations(mClient, itemOperations,
                    longId);
            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            log.warn(" === ItemOperations request === \n" + itemOperations);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(final CommandNotifier notifier)
            throws HttpResponseException, SocketException,
            SocketTimeoutException, UnknownHostException, SSLException,
            PolicyException, EASClientException, InterruptedIOException,
            IOException {
        // Listeners hear about the request, and the timeout that applies to it, before anything is
        // sent.
        notifier.onRequestPrepared(mRequest, mTimeout);
        HttpResponse response = null;
        try {
            response = mClient.execute(mRequest);
        } finally {
            // This runs even when execute throws, and in that case response is still null.
            // Listeners therefore have to accept a null response.
            notifier.onRequestExecuted(mRequest, response, mTimeout);
        }
        try {
            // Reaching this point means execute returned, so response is non-null. Parsing places
            // the result under mAttachmentFolder rather than returning it inline.
            mResponse = new ResponseFileItemOperations(mAttachmentFolder,
                    response);
            log.debug(mResponse);
            // Only a fully parsed response reaches the notifier. Any exception above skips this
            // call.
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            StatusLine statusLine = response.getStatusLine();
            log.error(" === ItemOperations response === \n" + statusLine);
            switch (statusLine.getStatusCode()) {
            // Status 449 becomes PolicyException with the server's reason phrase. Every other
            // status, 403 included, rethrows the original HttpResponseException.
            case 449:
                throw new PolicyException(statusLine.getReasonPhrase());
            default:
                throw e;
            }

        }
    }
}
