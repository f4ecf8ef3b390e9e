/*
 * Sends a Search request built from a SearchElement and parses the reply with the help of a
 * NameElement given by the caller. Construction runs after the base class has set up mClient. It
 * stores that NameElement, takes the command's fixed timeout and builds mRequest, turning URI and
 * encoding failures into EASClientException. makeupResponse calls onRequestPrepared, executes,
 * calls onRequestExecuted in a finally, and builds mResponse from the reply and the stored name.
 * It calls onResponsePrepared only when the reply is not flagged as a provision exception. HTTP
 * 403 and 449 become PolicyException; other HTTP errors are rethrown.
 */
package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestSearch;
import com.rentebex.eas.engine.protocol.client.response.ResponseSearch;
import com.rentebex.eas.engine.protocol.namespace.Search.NameElement;
import com.rentebex.eas.engine.protocol.namespace.Search.SearchElement;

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

public final class CommandSearch extends
		EASCommandBase<RequestSearch, ResponseSearch> {

	private static final Log log = AndLogFactory.getLog(CommandSearch.class);

	private int mTimeout = -1;

	/**
	 * Kept from construction until the reply is parsed, because ResponseSearch needs it alongside
	 * the HTTP response. Being final, it is assigned exactly once.
	 */
	private final NameElement mReqName;

	public CommandSearch(Context context, Properties props,
			SearchElement search, NameElement reqName) throws EASClientException,
			EASVersionException, PolicyException, MalformedURLException,
			ProtocolException, ClientProtocolException, HttpResponseException,
			SSLException, UnknownHostException, SocketException,
			SocketTimeoutException, InterruptedIOException, IOException {
		super(context, props);
		try {
			// Assigned first inside the try, before anything that can throw, so the final field is
			// set on every path that finishes construction.
			mReqName = reqName;
			mTimeout = RequestSearch.COMMAND.timeout();
			mRequest = new RequestSearch(mClient, search);
			log.debug(mRequest);
		} catch (SetURIException e) {
			throw new EASClientException(e);
		} catch (WbxmlException e) {
			log.warn(" === Search request === \n" + search);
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
		// Null if execute throws, so onRequestExecuted in the finally block still gets called.
		HttpResponse response = null;
		try {
			response = mClient.execute(mRequest);
		} finally {
			notifier.onRequestExecuted(mRequest, response, mTimeout);
		}

		try {
			// The stored name goes in with the reply. A null reqName is passed through as is,
			// since nothing here checks it.
			mResponse = new ResponseSearch(response, mReqName);
			log.debug(mResponse);
			if (mResponse.isProvisionException()) {
				throw new PolicyException("Provision exception occured.");
			}
			notifier.onResponsePrepared(mRequest, mResponse);
		} catch (WbxmlException e) {
			throw new EASClientException(e);
		} catch (HttpResponseException e) {
			StatusLine status = response.getStatusLine();
			log.error(" === Search response === \n" + status);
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
