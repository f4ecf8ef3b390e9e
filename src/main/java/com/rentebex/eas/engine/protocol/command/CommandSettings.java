package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestSettings;
import com.rentebex.eas.engine.protocol.client.response.ResponseSettings;
import com.rentebex.eas.engine.protocol.namespace.Settings.SettingsElement;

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
 * Settings.
 * <br>
 * Retrieve the user information, or set the account/user information.
 */
public final class CommandSettings
    extends EASCommandBase<RequestSettings, ResponseSettings>
{
    private static final Log log = AndLogFactory.getLog(CommandSettings.class);

    /**
     * Holds -1 until the constructor stores the command's timeout; makeupResponse hands it to the
     * notifier callbacks.
     */
    private int mTimeout = -1;


    /**
     * Creates the EAS command: "Settings".
     * @param context Specifies the context.
     * @param props Specifies the properties.
     * @param settings Specifies the Settings object.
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
    public CommandSettings(Context context, Properties props, SettingsElement settings)
        throws EASClientException, EASVersionException, PolicyException,
               MalformedURLException, ProtocolException,
               ClientProtocolException, HttpResponseException,
               SSLException, UnknownHostException,
               SocketException, SocketTimeoutException, InterruptedIOException, IOException
    {
        // The base constructor provides mClient, which the request needs, so it must run before
        // the request is created.
        super(context, props);

        try {
            mTimeout = RequestSettings.COMMAND.timeout();
            mRequest = new RequestSettings(mClient, settings);
            log.debug(mRequest);
        } catch (SetURIException exc) {
            // Request-building failures are rethrown as EASClientException, so callers see one
            // client-error type.
            throw new EASClientException(exc);
        } catch (WbxmlException exc) {
            // mRequest does not exist yet, so the Settings element itself is logged at warn level
            // to show what failed to encode.
            log.warn(" === Settings request === \n" + settings);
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
            // On failure the finally reports execution with a null response before the exception
            // continues upward.
            httpResponse = mClient.execute(mRequest);
        } finally {
            notifier.onRequestExecuted(mRequest, httpResponse, mTimeout);
        }

        try
        {
            mResponse = new ResponseSettings(httpResponse);
            log.debug(mResponse);
            // Checked before onResponsePrepared, so a provisioning demand stops the command
            // instead of being handed to the notifier.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        }
        catch (WbxmlException exc)
        {
            // Wrapped without the WBXML error type, so callers get only the cause.
            throw new EASClientException(exc);
        }
        catch (HttpResponseException exc)
        {
            // Only reached after execute returned, so httpResponse is set.
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === Settings response === \n" + statusLine);
            // 403 and 449 mean the device must be provisioned and become PolicyException with the
            // reason phrase; every other status is rethrown as is.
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
