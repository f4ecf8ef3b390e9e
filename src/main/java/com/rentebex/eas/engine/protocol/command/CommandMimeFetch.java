/*
 * Fetches message content with a sync request built from the caller's SyncElement and parses the
 * reply with the stored context. The caller may supply a timeout, and a negative value selects the
 * command default. A URI failure or a WBXML encoding failure becomes EASClientException, and the
 * encoding failure logs the element at debug level. makeupResponse reports the request, executes
 * it with that timeout, reports completion, then builds ResponseMimeFetch and notifies. No
 * provision check is made. HTTP errors during parsing map 403 and 449 to PolicyException and
 * rethrow others.
 */
package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestMimeFetch;
import com.rentebex.eas.engine.protocol.client.response.ResponseMimeFetch;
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
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class CommandMimeFetch extends
		EASCommandBase<RequestMimeFetch, ResponseMimeFetch> {
	private static final Log log = AndLogFactory.getLog(CommandSync.class);
	private int mTimeout = -1;
	/**
	 * Kept from the constructor only so ResponseMimeFetch can be built with it.
	 */
	private Context mContext;

	public CommandMimeFetch(Context ctx, Properties properties,
			SyncElement sync, int timeout) throws EASClientException,
			EASVersionException, PolicyException, MalformedURLException,
			ProtocolException, ClientProtocolException,
			HttpResponseException, SSLException, UnknownHostException,
			SocketException, SocketTimeoutException, InterruptedIOException,
			IOException {
		super(ctx, properties);
		mContext = ctx;
		try {
			// Only negative values fall back: passing -1 uses RequestMimeFetch.COMMAND.timeout(),
			// while 0 or 30000 is kept exactly as given.
			if (timeout < 0)
				mTimeout = RequestMimeFetch.COMMAND.timeout();
			else
				mTimeout = timeout;
			mRequest = new RequestMimeFetch(mClient, sync);
			log.debug(mRequest);
		} catch (SetURIException e) {
			throw new EASClientException(e);
		} catch (WbxmlException e) {
			// Logged at debug rather than warn, so the failing element appears only when debug
			// logging is enabled.
			log.debug(" === Sync request === \n" + sync);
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

		HttpResponse response = null;
		try {
			// The chosen timeout, whether caller-supplied or default, is passed to the client for
			// this call.
			response = mClient.execute(mRequest, mTimeout);
		} finally {
			notifier.onRequestExecuted(mRequest, response, mTimeout);
		}

		try {
			// Unlike most sibling commands, the response is not checked for a provision flag
			// before the notifier receives it.
			mResponse = new ResponseMimeFetch(mContext, response);
			log.debug(mResponse);
			notifier.onResponsePrepared(mRequest, mResponse);
		} catch (WbxmlException e) {
			throw new EASClientException(e);
		} catch (HttpResponseException e) {
			StatusLine status = response.getStatusLine();
			log.error(" === Sync response === \n" + status);
			switch (status.getStatusCode()) {
			case 403:
			case 449:
				throw new PolicyException(status.getReasonPhrase());
			default:
				throw e;
			}
		}
	}
}
