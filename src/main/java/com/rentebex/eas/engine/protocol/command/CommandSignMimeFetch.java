/*
 * Builds a Sync request that fetches the MIME data of a signed message, sends it, and hands the
 * result to a response object that stores it at a caller-given file path. The constructor reads
 * the command's timeout and builds the request on the client set up by the base class.
 * makeupResponse tells the CommandNotifier when the request is ready, when it has run, and when
 * the response has been parsed. Errors while building the request or decoding WBXML become
 * EASClientException. HTTP 403 and 449 become PolicyException.
 */
package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestSignMimeFetch;
import com.rentebex.eas.engine.protocol.client.response.ResponseSignMimeFetch;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncElement;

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
 * Sign MIME fetch.
 * <br>
 * Fetches the MIME data of a signed message through a Sync request and stores it in the given file.
 */
public class CommandSignMimeFetch
    extends EASCommandBase<RequestSignMimeFetch, ResponseSignMimeFetch>
{
    private static final Log log = AndLogFactory.getLog(CommandSync.class);

    /**
     * Read from the command definition in the constructor and passed to the notifier's prepared
     * and executed callbacks.
     */
    private int mTimeout = -1;
    /**
     * Kept with the context until makeupResponse, which passes both to ResponseSignMimeFetch.
     */
    private String mSignDataFilePath;
    private Context mContext;


    public CommandSignMimeFetch(Context context, Properties props, SyncElement sync, String signDataFilePath)
            throws EASClientException, EASVersionException, PolicyException,
            MalformedURLException, ProtocolException,
            ClientProtocolException, HttpResponseException,
            SSLException, UnknownHostException,
            SocketException, SocketTimeoutException,
            InterruptedIOException, IOException
    {
        super(context, props);
        mSignDataFilePath = signDataFilePath;
        mContext = context;


        try {
            mTimeout = RequestSignMimeFetch.COMMAND.timeout();
            // Uses the mClient field, which the base constructor sets, so super must run first.
            mRequest = new RequestSignMimeFetch(mClient, sync);
            log.debug(mRequest);
        } catch (SetURIException exc) {
            throw new EASClientException(exc);
        } catch (WbxmlException exc) {
            log.debug(" === Sync request === \n" + sync);
            throw new EASClientException(exc);
        }
    }

    @Override
    protected void makeupResponse(EASCommandBase.CommandNotifier notifier)
        throws HttpResponseException, SocketException, SocketTimeoutException, UnknownHostException,
               SSLException,PolicyException, EASClientException, InterruptedIOException, IOException
    {
        // Runs before sending, so listeners see the request and its timeout even if execute then
        // fails.
        notifier.onRequestPrepared(mRequest, mTimeout);
        HttpResponse httpResponse = null;
        // Called whether or not execute returns normally; if execute throws, listeners get
        // onRequestExecuted with a null response.
        try {
            httpResponse = mClient.execute(mRequest);
        } finally {
            notifier.onRequestExecuted(mRequest, httpResponse, mTimeout);
        }

        try
        {
            // The response gets the context and file path so it can write the fetched MIME data to
            // that path.
            mResponse = new ResponseSignMimeFetch(mContext, httpResponse, mSignDataFilePath);
            log.debug(mResponse);
            // Reached only if parsing threw nothing, so listeners never get a half-built response.
            notifier.onResponsePrepared(mRequest, mResponse);
        }
        catch (WbxmlException exc)
        {
            throw new EASClientException(exc);
        }
        catch (HttpResponseException exc)
        {
            // httpResponse is non-null here because execute returned normally to reach this block.
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === Sync response === \n" + statusLine);
            // For example, status 403 or 449 becomes a PolicyException carrying the server's
            // reason phrase, while 500 rethrows the original HttpResponseException.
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
