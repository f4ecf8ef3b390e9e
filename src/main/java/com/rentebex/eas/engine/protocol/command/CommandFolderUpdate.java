package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestFolderUpdate;
import com.rentebex.eas.engine.protocol.client.response.ResponseFolderUpdate;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderUpdateElement;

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
 * The {@link CommandFolderUpdate} represents the FolderUpdate command.
 */
public final class CommandFolderUpdate extends
        EASCommandBase<RequestFolderUpdate, ResponseFolderUpdate> {

    /** Logger. **/
    private static final Log log = AndLogFactory
            .getLog(CommandFolderUpdate.class);

    /** Timeout. **/
    private int mTimeout = -1;

    /**
     * @param context
     *            Application context.
     * @param userInfo
     *            User information.
     * @param folderUpdate
     *            The element of {@link RequestFolderUpdate} class.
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
    public CommandFolderUpdate(final Context context,
            final Properties userInfo, final FolderUpdateElement folderUpdate)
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
            mTimeout = RequestFolderUpdate.COMMAND.timeout();
            // A URI or WBXML encoding failure aborts construction as EASClientException. Only the
            // encoding case logs the element.
            mRequest = new RequestFolderUpdate(mClient, folderUpdate);
            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            log.warn(" === FolderUpdate request === \n" + folderUpdate);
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
            // This runs even when execute throws. In that case response is still null when the
            // notifier receives it.
            notifier.onRequestExecuted(mRequest, response, mTimeout);
        }
        try {
            mResponse = new ResponseFolderUpdate(response);
            log.debug(mResponse);
            // A provisioning signal inside a parsed response becomes PolicyException, so the
            // notifier never sees the response. The catch clauses below do not intercept it.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            // response is non-null here because execute returned before parsing.
            StatusLine statusLine = response.getStatusLine();
            log.error(" === FolderUpdate response === \n" + statusLine);
            switch (statusLine.getStatusCode()) {
            // 403 and 449 both map to PolicyException with the reason phrase. Any other status
            // rethrows the original exception.
            case 403:
            case 449:
                throw new PolicyException(statusLine.getReasonPhrase());
            default:
                throw e;
            }
        }
    }
}
