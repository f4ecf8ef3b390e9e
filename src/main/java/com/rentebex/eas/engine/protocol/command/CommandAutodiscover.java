/*
 * Builds an Autodiscover request from the given element using the client inherited from the base
 * class, then executes it and parses the reply into a ResponseAutodiscover that is passed to the
 * notifier. A character-encoding failure while building the request, or an XML failure while
 * parsing the reply, is wrapped in EASClientException. An HttpResponseException raised while
 * parsing is logged with the status line and then rethrown.
 */
package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.XmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestAutodiscover;
import com.rentebex.eas.engine.protocol.client.response.ResponseAutodiscover;
import com.rentebex.eas.engine.protocol.namespace.AutoDiscover.AutoDiscoverElement;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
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

public final class CommandAutodiscover extends
        EASCommandBase<RequestAutodiscover, ResponseAutodiscover> {

    private static final Log log = AndLogFactory
            .getLog(CommandAutodiscover.class);

    public CommandAutodiscover(final Context context,
            final Properties userInfo,
            final AutoDiscoverElement autoDiscover)
            throws EASClientException, EASVersionException, PolicyException,
            MalformedURLException, ProtocolException,
            ClientProtocolException, HttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException {
        super(context, userInfo);

        try {
            mRequest = new RequestAutodiscover(mClient, autoDiscover);
            log.debug(mRequest);
        } catch (UnsupportedEncodingException e) {
            // The element is logged before wrapping, so the data that could not be encoded stays
            // visible in the log.
            log.error(" === Autodiscover request === \n" + autoDiscover);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws HttpResponseException, SocketException,
            SocketTimeoutException, UnknownHostException, SSLException,
            PolicyException, EASClientException, InterruptedIOException,
            IOException {
        // Executing outside the try lets network IOExceptions reach the caller unwrapped, and
        // keeps the response for the status line read in the catch below.
        HttpResponse response = mClient.execute(mRequest);
        try {
            mResponse = new ResponseAutodiscover(response);
            log.debug(mResponse);
            // The notifier is called only after parsing succeeds, so a failed parse produces no
            // callback.
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (XmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            StatusLine statusLine = response.getStatusLine();
            log.error(" === Autodiscover response === \n" + statusLine);
            // With only a default branch, every status code rethrows the original exception after
            // logging.
            switch (statusLine.getStatusCode()) {
            default:
                throw e;
            }
        }
    }
}
