/*
 * Sends a Ping request built from a PingElement, using a timeout chosen by the caller, and reports
 * each stage to a CommandNotifier. The constructor stores the timeout and builds mRequest after
 * the base class has set up mClient, turning URI and WBXML failures into EASClientException.
 * makeupResponse calls onRequestPrepared, executes with that timeout, and calls onRequestExecuted
 * in a finally even if execution threw. It then parses the reply into mResponse and calls
 * onResponsePrepared. It does no provision check and maps no HTTP status to PolicyException, so
 * HTTP errors are rethrown unchanged.
 */
package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestPing;
import com.rentebex.eas.engine.protocol.client.response.ResponsePing;
import com.rentebex.eas.engine.protocol.namespace.Ping.PingElement;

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

public final class CommandPing extends EASCommandBase<RequestPing, ResponsePing> {

	private static final Log log = AndLogFactory.getLog(CommandPing.class);

	/**
	 * This comes from the caller, not a command default. It is both reported to the notifier and
	 * passed to execute.
	 */
	private int mTimeout = -1;

	public CommandPing(Context context, Properties props, PingElement ping,
			int timeout) throws EASClientException, EASVersionException,
			PolicyException, MalformedURLException, ProtocolException,
			ClientProtocolException, HttpResponseException, SSLException,
			UnknownHostException, SocketException, SocketTimeoutException,
			InterruptedIOException, IOException {
		super(context, props);
		try {
			mTimeout = timeout;
			mRequest = new RequestPing(mClient, ping);
			log.debug(mRequest);
		} catch (SetURIException e) {
			throw new EASClientException(e);
		} catch (WbxmlException e) {
			// The element is logged only when encoding fails, so the input that could not be
			// encoded can be inspected.
			log.warn(" === Ping request === \n" + ping);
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
		// Null if execute throws, so onRequestExecuted in the finally block can still be called.
		HttpResponse response = null;
		try {
			response = mClient.execute(mRequest, mTimeout);
		} finally {
			notifier.onRequestExecuted(mRequest, response, mTimeout);
		}

		try {
			mResponse = new ResponsePing(response);
			log.debug(mResponse);
			notifier.onResponsePrepared(mRequest, mResponse);
		} catch (WbxmlException e) {
			throw new EASClientException(e);
		} catch (HttpResponseException e) {
			StatusLine status = response.getStatusLine();
			log.error(" === Ping response === \n" + status);
			switch (status.getStatusCode()) {
			default:
				throw e;
			}
		}
	}

}
