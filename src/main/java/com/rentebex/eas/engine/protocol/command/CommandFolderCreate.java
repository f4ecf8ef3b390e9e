package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestFolderCreate;
import com.rentebex.eas.engine.protocol.client.response.ResponseFolderCreate;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderCreateElement;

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
 * The {@link CommandFolderCreate} provides the functions to execute the
 * FolderCreate command.
 */
public final class CommandFolderCreate extends
        EASCommandBase<RequestFolderCreate, ResponseFolderCreate> {

    /** Logger. **/
    private static final Log log = AndLogFactory
            .getLog(CommandFolderCreate.class);

    /** Timeout. **/
    private int mTimeout = -1;

    /**
     * @param context
     *            Application context.
     * @param userInfo
     *            User information.
     * @param folderCreate
     *            Request element to create a folder.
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
    public CommandFolderCreate(final Context context,
            final Properties userInfo, final FolderCreateElement folderCreate)
            throws EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException,
            ClientProtocolException, HttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException {
        // Must come first: the request below is built on the inherited mClient.
        super(context, userInfo);
        try {
            // The command's own timeout replaces the -1 default. It is reported to the notifier
            // both before and after execution.
            mTimeout = RequestFolderCreate.COMMAND.timeout();
            // A URI failure or a WBXML encoding failure aborts construction as EASClientException.
            // Only the encoding case logs the element.
            mRequest = new RequestFolderCreate(mClient, folderCreate);
            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            log.warn(" === FolderCreate request === \n" + folderCreate);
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
            // This runs whether or not execute succeeds. On failure, response is still null when
            // passed to the notifier.
            notifier.onRequestExecuted(mRequest, response, mTimeout);
        }
        try {
            mResponse = new ResponseFolderCreate(response);
            log.debug(" === FolderCreate response === \n" + mResponse);
            // A response that parsed but signals provisioning is turned into PolicyException
            // before the notifier sees it. The handlers below do not catch it, so it reaches the
            // caller unchanged.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            // response is non-null here because execute returned before parsing.
            StatusLine statusLine = response.getStatusLine();
            log.error(" === FolderCreate response === \n" + statusLine);
            switch (statusLine.getStatusCode()) {
            // Both 403 and 449 map to PolicyException carrying the reason phrase. Other statuses
            // rethrow the original exception.
            case 403:
            case 449:
                throw new PolicyException(statusLine.getReasonPhrase());
            default:
                throw e;
            }
        }
    }
}
