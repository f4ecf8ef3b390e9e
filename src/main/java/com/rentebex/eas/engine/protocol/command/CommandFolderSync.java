package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.Exceptions;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestFolderSync;
import com.rentebex.eas.engine.protocol.client.response.ResponseFolderSync;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderSyncElement;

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
 * The {@link CommandFolderSync} provides the functions to execute the
 * FolderSync command.
 */
public final class CommandFolderSync extends
        EASCommandBase<RequestFolderSync, ResponseFolderSync> {

    /** Logger. **/
    private static final Log log = AndLogFactory
            .getLog(CommandFolderSync.class);

    /** Host of redirect URL. **/
    private String mRedirectHost = null;
    /** Timeout. **/
    private int mTimeout = -1;

    /**
     * @param context
     *            Application context.
     * @param userInfo
     *            User information.
     * @param folderSync
     *            Request element to synchronize folder.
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
    public CommandFolderSync(final Context context, final Properties userInfo,
            final FolderSyncElement folderSync) throws EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, ClientProtocolException, HttpResponseException,
            SSLException, UnknownHostException, SocketException,
            SocketTimeoutException, InterruptedIOException, IOException {
        // Must come first: the request below is built on the inherited mClient.
        super(context, userInfo);
        try {
            // The command's own timeout replaces the -1 default and is passed to both notifier
            // callbacks.
            mTimeout = RequestFolderSync.COMMAND.timeout();
            // A URI failure or a WBXML encoding failure aborts construction as EASClientException.
            // Only the encoding case logs the element.
            mRequest = new RequestFolderSync(mClient, folderSync);
            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            log.warn(" === FolderSync request === \n" + folderSync);
            throw new EASClientException(e);
        }
    }

    /**
     * @return Redirect host.
     */
    public String getRedirectHost() {
        return mRedirectHost;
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
            // This runs whether execute succeeds or throws. On failure, the notifier receives a
            // null response.
            notifier.onRequestExecuted(mRequest, response, mTimeout);
        }
        try {
            mResponse = new ResponseFolderSync(response);
            log.debug(mResponse);
            // A parsed response that signals provisioning is raised as PolicyException before the
            // notifier sees it. It is not caught below and reaches the caller unchanged.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            // response is non-null here because execute returned before parsing.
            StatusLine statusLine = response.getStatusLine();
            log.error(" === FolderSync response === \n" + statusLine);
            switch (statusLine.getStatusCode()) {
            // 403 and 449 become PolicyException with the reason phrase.
            case 403:
            case 449:
                throw new PolicyException(statusLine.getReasonPhrase());
            // 451 becomes RedirectException wrapping the original error and the host that
            // Utils.checkRedirectHost returns for this response. All other statuses rethrow
            // unchanged.
            case 451:
                // The server points the client to another host.
                mRedirectHost = Utils.checkRedirectHost(response);
                throw new Exceptions.RedirectException(e, mRedirectHost);
            default:
                throw e;
            }
        }
    }
}
