/*
 * Sends a Notify request built from a NotifyElement and reports each stage of the exchange to a
 * CommandNotifier. The constructor runs after the base class has set up mClient. It reads the
 * command's fixed timeout and builds mRequest, turning URI and WBXML failures into
 * EASClientException. makeupResponse calls onRequestPrepared, executes, calls onRequestExecuted in
 * a finally even if execution threw, then parses the reply into mResponse and calls
 * onResponsePrepared. A reply flagged as a provision exception, or an HTTP 403 or 449, becomes a
 * PolicyException, so callers can handle policy apart from other errors.
 */
package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestNotify;
import com.rentebex.eas.engine.protocol.client.response.ResponseNotify;
import com.rentebex.eas.engine.protocol.namespace.Notify.NotifyElement;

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

public final class CommandNotify extends EASCommandBase<RequestNotify, ResponseNotify> {

	private static final Log log = AndLogFactory.getLog(CommandNotify.class);

	/**
	 * Stays -1 until the constructor reads the Notify default. Execute is called without it here,
	 * so the value only reaches the notifier callbacks.
	 */
	private int mTimeout = -1;

	public CommandNotify(Context context, Properties props, NotifyElement notify)
			throws EASClientException, EASVersionException, PolicyException,
			MalformedURLException, ProtocolException, ClientProtocolException,
			HttpResponseException, SSLException, UnknownHostException,
			SocketException, SocketTimeoutException, InterruptedIOException,
			IOException {
		super(context, props);
		try {
			mTimeout = RequestNotify.COMMAND.timeout();
			mRequest = new RequestNotify(mClient, notify);
			log.debug(mRequest);
		} catch (SetURIException e) {
			throw new EASClientException(e);
		} catch (WbxmlException e) {
			// The element is logged only when encoding fails, so the input that could not be
			// encoded can be inspected.
			log.warn(" === Notify request === \n" + notify);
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
		// Starts null so the finally block still has a value to pass when execute throws; the
		// notifier then receives null.
		HttpResponse response = null;
		try {
			response = mClient.execute(mRequest);
		} finally {
			notifier.onRequestExecuted(mRequest, response, mTimeout);
		}

		try {
			mResponse = new ResponseNotify(response);
			log.debug(mResponse);
			// Checked before onResponsePrepared, so the notifier hears of a response only when it
			// is not flagged this way.
			if (mResponse.isProvisionException()) {
				throw new PolicyException("Provision exception occured.");
			}
			notifier.onResponsePrepared(mRequest, mResponse);
		} catch (WbxmlException e) {
			throw new EASClientException(e);
		} catch (HttpResponseException e) {
			StatusLine status = response.getStatusLine();
			log.error(" === Notify response === \n" + status);
			switch (status.getStatusCode()) {
			case HttpURLConnection.HTTP_FORBIDDEN:
			case 449: // "Retry With"
				// Policy Forbidden
				throw new PolicyException(status.getReasonPhrase());
			default:
				throw e;
			}
		}
	}

}
