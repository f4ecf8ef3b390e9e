package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestSmartForward;
import com.rentebex.eas.engine.protocol.client.response.ResponseSmartForward;

import java.io.File;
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
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/**
 * SmartForward.
 * <br>
 * Forward the mail.
 */
public final class CommandSmartForward
    extends EASCommandBase<RequestSmartForward, ResponseSmartForward>
{
    private static final Log log = AndLogFactory.getLog(CommandSmartForward.class);

    /**
     * Holds -1 until the constructor stores the command's timeout; makeupResponse passes it to the
     * notifier callbacks.
     */
    private int mTimeout = -1;


    /**
     * Creates the EAS command: "SmartForward".
     * @param context Specifies the context.
     * @param props Specifies the properties.
     * @param rfc822 Specifies the RFC822 message.
     * @param collectionId Specifies the collection ID of the belonging folder.
     * @param serverId Specifies the server ID.
     * @param longId Specifies the long ID.
     * @param occurrence Specifies the instance ID.
     * @param save Specifies whether the forwarded message should be saved in the sent items.
     * @throws EASClientException The HTTP Client error.
     * @throws EASVersionException This command don't support current EAS version.
     * @throws MalformedURLException Internal error. (bad URL)
     * @throws ProtocolException Internal error. (bad URL)
     * @throws HttpResponseException HTTP error.
     * @throws ClientProtocolException HTTP error.
     * @throws PolicyException Need to provisioning the device.
     * @throws SSLException SSL/TLS connection error.
     * @throws UnknownHostException Bad hostname.
     * @throws SocketException Internal error. (bad URL)
     * @throws SocketTimeoutException Connection timeout.
     * @throws InterruptedIOException Connection interrupted, or HTTPS connection timeout.
     * @throws IOException Another error occurred.
     */
    public CommandSmartForward(
        Context context, Properties props, File rfc822, String collectionId, String serverId, String longId, String occurrence, boolean save)
        throws EASClientException, EASVersionException, PolicyException,
               MalformedURLException, ProtocolException,
               ClientProtocolException, HttpResponseException,
               SSLException, UnknownHostException,
               SocketException, SocketTimeoutException, InterruptedIOException, IOException
    {
        // The base constructor supplies mClient, so it must run before the request is created.
        super(context, props);

        try {
            // The timeout is read from the request's command descriptor, so it always matches the
            // command being sent.
            mTimeout = RequestSmartForward.COMMAND.timeout();
            mRequest = new RequestSmartForward(mClient, rfc822, collectionId, serverId, longId, occurrence, save);
            log.debug(mRequest);
        } catch (SetURIException exc) {
            // Only SetURIException is wrapped here; building this request involves no WBXML, and
            // any other failure propagates as one of the declared exceptions.
            throw new EASClientException(exc);
        }
    }


    /* (non-Javadoc)
     * @see com.rentebex.eas.engine.protocol.command.EASCommandBase#makeupResponse(com.rentebex.eas.engine.protocol.command.EASCommandBase.CommandNotifier)
     */
    @Override
    protected void makeupResponse(CommandNotifier notifier)
        throws HttpResponseException, SocketException, SocketTimeoutException, UnknownHostException,
               SSLException, PolicyException, EASClientException, InterruptedIOException, IOException
    {
        notifier.onRequestPrepared(mRequest, mTimeout);
        HttpResponse httpResponse = null;
        try {
            // If execute throws, the finally still reports execution with httpResponse null, so
            // listeners must accept a null response; the exception then continues upward.
            httpResponse = mClient.execute(mRequest);
        } finally {
            notifier.onRequestExecuted(mRequest, httpResponse, mTimeout);
        }

        try
        {
            // Unlike the 2010 variant, this response is not checked for a provisioning demand in
            // its content; only HTTP 403 and 449 raise PolicyException.
            mResponse = new ResponseSmartForward(httpResponse);
            log.debug(mResponse);
            notifier.onResponsePrepared(mRequest, mResponse);
        }
        catch (HttpResponseException exc)
        {
            // Only reached after execute returned, so httpResponse is set.
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === SmartForward response === \n" + statusLine);
            // 403 and 449 both mean the device must be provisioned; they become PolicyException
            // with the reason phrase, and other statuses are rethrown unchanged.
            switch (statusLine.getStatusCode())
            {
                case HttpStatus.SC_FORBIDDEN:
                case 449: // Retry With: the device has to be provisioned
                    throw new PolicyException(statusLine.getReasonPhrase());

                default:
                    throw exc;
            }
        }
    }


}
