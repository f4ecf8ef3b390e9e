package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestSendMail2010;
import com.rentebex.eas.engine.protocol.client.response.ResponseSendMail2010;
import com.rentebex.eas.engine.protocol.namespace.ComposeMail.SendMailElement;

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
 * Send mail (2010 and later)
 * <br>
 * The sending mail.
 */
public final class CommandSendMail2010
    extends EASCommandBase<RequestSendMail2010, ResponseSendMail2010>
{
    private static final Log log = AndLogFactory.getLog(CommandSendMail2010.class);

    /**
     * Holds -1 until the constructor stores the command's timeout; makeupResponse passes this
     * value to every notifier callback that takes a timeout.
     */
    private int mTimeout = -1;


    /**
     * Creates the EAS command: "SendMail".
     * @param context Specifies the context.
     * @param props Specifies the properties.
     * @param send Specifies the SendMail object.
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
    public CommandSendMail2010(
        Context context, Properties props, SendMailElement send, File rfc822, File bodyFile)
        throws EASClientException, EASVersionException, PolicyException,
               MalformedURLException, ProtocolException,
               ClientProtocolException, HttpResponseException,
               SSLException, UnknownHostException,
               SocketException, SocketTimeoutException, InterruptedIOException, IOException
    {
        // The base constructor runs first and supplies mClient, which the request below is built
        // on.
        super(context, props);

        try {
            mTimeout = RequestSendMail2010.COMMAND.timeout();
            mRequest = new RequestSendMail2010(mClient, send, rfc822, bodyFile);
            log.debug(mRequest);
        } catch (SetURIException exc) {
            // URI and WBXML failures while building the request are both rethrown as
            // EASClientException, so callers handle one client-error type.
            throw new EASClientException(exc);
        } catch (WbxmlException exc) {
            // mRequest was never built at this point, so the source element is logged instead to
            // show what failed to encode.
            log.debug(" === SendMail (2010 and later)request === \n" + send);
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
            // listeners must accept a null response; the exception keeps propagating after the
            // callback.
            httpResponse = mClient.execute(mRequest);
        } finally {
            notifier.onRequestExecuted(mRequest, httpResponse, mTimeout);
        }

        try
        {
            // Parsing can throw HttpResponseException for an error status or WbxmlException for a
            // body that cannot be decoded.
            mResponse = new ResponseSendMail2010(httpResponse);
            log.debug(mResponse);
            // Checked before onResponsePrepared, so a response that demands provisioning is never
            // reported to the notifier as prepared.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        }
        catch (HttpResponseException exc)
        {
            // httpResponse is set here, because this block is only reached after execute returned.
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === SendMail (2010 and later) response === \n" + statusLine);
            // 403 and 449 both mean the device must be provisioned; they become PolicyException
            // carrying the reason phrase, and any other status is rethrown unchanged.
            switch (statusLine.getStatusCode())
            {
                case HttpStatus.SC_FORBIDDEN:
                case 449: // Retry With: the device has to be provisioned
                    throw new PolicyException(statusLine.getReasonPhrase());

                default:
                    throw exc;
            }
        }
        catch (WbxmlException exc)
        {
            // The WBXML error type is carried over so callers can tell which decoding failure
            // happened.
            throw new EASClientException(exc, exc.getErrorType());
        }
    }


}
