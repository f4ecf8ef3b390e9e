/*
 * Sends a Provision request built from a ProvisionElement and reports each stage to a
 * CommandNotifier. The order is onRequestPrepared, execute, onRequestExecuted in a finally, then
 * parsing into mResponse and onResponsePrepared. The timeout is the command's fixed default and
 * only reaches the notifier. A WBXML parse failure keeps its error type in the EASClientException.
 * A 403 or 449 becomes a PolicyException whose message carries the status code. A 451 becomes a
 * RedirectException carrying a host taken from the response. The parsed reply gets no
 * provision-exception check.
 */
package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.Exceptions;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestProvision;
import com.rentebex.eas.engine.protocol.client.response.ResponseProvision;
import com.rentebex.eas.engine.protocol.namespace.Provision.ProvisionElement;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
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

public final class CommandProvision extends
		EASCommandBase<RequestProvision, ResponseProvision> {

	private static final Log log = AndLogFactory.getLog(CommandProvision.class);

	private int mTimeout = -1;

	public CommandProvision(Context context, Properties props,
			ProvisionElement provision) throws EASClientException,
			EASVersionException, PolicyException, MalformedURLException,
			ProtocolException, ClientProtocolException,
			HttpResponseException, SSLException, UnknownHostException,
			SocketException, SocketTimeoutException, InterruptedIOException,
			IOException {
		super(context, props);
		try {
			mTimeout = RequestProvision.COMMAND.timeout();
			mRequest = new RequestProvision(mClient, provision);
			log.debug(mRequest);
		} catch (SetURIException e) {
			throw new EASClientException(e);
		} catch (WbxmlException e) {
			log.warn(" === Provision request === \n" + provision);
			throw new EASClientException(e);
		}
	}

	@Override
	protected void makeupResponse(CommandNotifier notifier)
			throws HttpResponseException, SocketException,
			SocketTimeoutException, UnknownHostException, SSLException,
			PolicyException, EASClientException, InterruptedIOException,
			IOException {

		notifier.onRequestPrepared(mRequest, mTimeout);
		// Null if execute throws, so the finally block can still report the attempt to the
		// notifier.
		HttpResponse response = null;
		try {
			response = mClient.execute(mRequest);
		} finally {
			notifier.onRequestExecuted(mRequest, response, mTimeout);
		}

		try {
			mResponse = new ResponseProvision(response);
			log.debug(mResponse);
			notifier.onResponsePrepared(mRequest, mResponse);
		} catch (WbxmlException e) {
			// The parse error's type is passed on, which lets the caller tell kinds of parse
			// failure apart.
			throw new EASClientException(e, e.getErrorType());
		} catch (HttpResponseException e) {
			StatusLine status = response.getStatusLine();
			log.error(" === Provision response === \n" + status);
			switch (status.getStatusCode()) {
			// A 403 falls through to the 449 case, so both raise the same PolicyException. For
			// example, a 449 with reason phrase Retry With gives the message Retry With[449].
			case HttpURLConnection.HTTP_FORBIDDEN:
				// Policy Forbidden
			case 449: // "Retry With"
				throw new PolicyException(status.getReasonPhrase() + "["
						+ status.getStatusCode() + "]");
			case 451:
				// Redirect
				throw new Exceptions.RedirectException(e, Utils.checkRedirectHost(response));
			default:
				throw e;
			}
		}
	}

}
