package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestFolderDelete;
import com.rentebex.eas.engine.protocol.client.response.ResponseFolderDelete;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderDeleteElement;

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
 * The {@link CommandFolderDelete} provides the functions to execute the
 * FolderDelete command.
 */
public final class CommandFolderDelete extends
        EASCommandBase<RequestFolderDelete, ResponseFolderDelete> {

    /** Logger. **/
    private static final Log log = AndLogFactory
            .getLog(CommandFolderDelete.class);

    /** Timeout. **/
    private int mTimeout = -1;

    /**
     * @param context
     *            Application context.
     * @param userInfo
     *            User information.
     * @param folderDelete
     *            Request element to delete a folder.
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
    public CommandFolderDelete(final Context context,
            final Properties userInfo, final FolderDeleteElement folderDelete)
            throws EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException,
            ClientProtocolException, HttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException {
        // Must come first: the request is built on the inherited mClient.
        super(context, userInfo);
        try {
            // The command's own timeout replaces the -1 default and is passed to both notifier
            // callbacks.
            mTimeout = RequestFolderDelete.COMMAND.timeout();
            // A URI or WBXML encoding failure ends construction as EASClientException. Only the
            // encoding case logs the element.
            mRequest = new RequestFolderDelete(mClient, folderDelete);
            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            log.warn(" === FolderDelete request === \n" + folderDelete);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(final CommandNotifier notifier)
            throws HttpResponseException, SocketException,
            SocketTimeoutException, UnknownHostException, SSLException,
            PolicyException, EASClientException, InterruptedIOException,
            IOException {
        // Listeners learn of the request and its timeout before it is sent.
        notifier.onRequestPrepared(mRequest, mTimeout);
        HttpResponse response = null;
        try {
            response = mClient.execute(mRequest);
        } finally {
            // This runs even if execute throws. In that case the notifier receives a null
            // response.
            notifier.onRequestExecuted(mRequest, response, mTimeout);
        }
        try {
            mResponse = new ResponseFolderDelete(response);
            log.debug(mResponse);
            // A provisioning signal inside a parsed response becomes PolicyException, and the
            // notifier is never called. The catch clauses below do not intercept it.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            // response cannot be null here because execute returned before parsing began.
            StatusLine statusLine = response.getStatusLine();
            log.error(" === FolderDelete response === \n" + statusLine);
            switch (statusLine.getStatusCode()) {
            // 403 and 449 are both reported as PolicyException with the reason phrase. Any other
            // status rethrows the original HttpResponseException.
            case 403:
            case 449:
                throw new PolicyException(statusLine.getReasonPhrase());
            default:
                throw e;
            }
        }
    }
}
