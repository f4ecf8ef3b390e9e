/*
 * Builds a Sync request from a SyncElement, sends it through the client created by the base class,
 * and parses the reply into a ResponseSync tied to the given ClassElement. The constructor wraps
 * URI and WBXML build failures into EASClientException. makeupResponse reports each stage to the
 * notifier. A reply flagged as a provision exception, or HTTP status 403 or 449, becomes a
 * PolicyException, and 451 becomes a redirect exception carrying the host read from the response.
 * Any other HTTP error is rethrown as it came.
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
import com.rentebex.eas.engine.protocol.client.request.RequestSync;
import com.rentebex.eas.engine.protocol.client.response.ResponseSync;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ClassElement;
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

public final class CommandSync extends EASCommandBase<RequestSync, ResponseSync> {
	private static final Log log = AndLogFactory.getLog(CommandSync.class);

	/**
	 * Starts as NO_TIMEOUT and is replaced in the constructor by the timeout of
	 * RequestSync.COMMAND; it is only passed on to the notifier callbacks.
	 */
	private int mTimeout = CommandNotifier.NO_TIMEOUT;
	/**
	 * Handed to ResponseSync so the reply is parsed for this class.
	 */
	private final ClassElement mKlass;

	public CommandSync(
			Context context,
			Properties info,
			SyncElement ele,
			ClassElement klass
	) throws EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException {
		// The base constructor creates mClient, which RequestSync is built against below.
		super(context, info);
		
		try {
			mKlass = klass;
			mTimeout = RequestSync.COMMAND.timeout();
			mRequest = new RequestSync(mClient, ele);
			log.debug(mRequest);
		} catch (SetURIException e) {
			throw new EASClientException(e);
		} catch (WbxmlException e) {
			// Logs the source element so the input that failed WBXML encoding can be seen.
			log.debug(" === Sync request === \n" + ele);
			throw new EASClientException(e);
		}
	}

	@Override
	protected void makeupResponse(
			CommandNotifier notifier
	) throws HttpResponseException, SocketException, SocketTimeoutException, UnknownHostException, SSLException, PolicyException, EASClientException, InterruptedIOException, IOException {
		// The notifier sees the request and its timeout before anything is sent.
		notifier.onRequestPrepared(mRequest, mTimeout);

		HttpResponse response = null;

		// The finally block makes onRequestExecuted run even when execute throws; response is then
		// still null.
		try {
			response = mClient.execute(mRequest);
		} finally {
			notifier.onRequestExecuted(mRequest, response, mTimeout);
		}

		try {
			mResponse = new ResponseSync(response, mKlass);
			log.debug(mResponse);
			
			// Checked before onResponsePrepared, so a provision-flagged reply never reaches the
			// notifier as a success.
			if (mResponse.isProvisionException()) {
				throw new PolicyException("Provision exception occured.");
			}
			
			notifier.onResponsePrepared(mRequest, mResponse);
		} catch (WbxmlException e) {
			// Keeps the WBXML error type so callers can tell parse failures apart.
			throw new EASClientException(e, e.getErrorType());
		} catch (HttpResponseException e) {
			StatusLine status = response.getStatusLine();
			
			log.error(" === Sync response === \n" + status);

			// 403 and 449 both map to PolicyException with the server's reason phrase; 451 maps to
			// a redirect.
			switch (status.getStatusCode()) {
			/*
			 * Although device is not provisioned
			 * but do forbid at server-side 
			 */
			case 403:
			case 449: {
				throw new PolicyException(status.getReasonPhrase());
			}

			// Utils.checkRedirectHost reads the redirect host from the response.
			case 451: {
				// TODO: check URI in header
				throw new Exceptions.RedirectException(
						e,
						Utils.checkRedirectHost(response));
			}

			//TODO: others
			}

			// Statuses not matched above leave the original HttpResponseException to the caller.
			throw e;
		}
	}
}
