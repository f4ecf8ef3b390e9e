/*
 * Runs one folder-hierarchy request through the inherited client and turns the reply into a parsed
 * response or a typed exception. The constructor reads the command's default timeout and builds
 * the request, rethrowing a URI-setting failure as EASClientException. makeupResponse tells the
 * notifier the request is prepared, executes it and reports completion, then parses the reply into
 * mResponse. HTTP errors raised while parsing are sorted by status: 403 and 449 become
 * PolicyException, 451 becomes a redirect exception, and any other status is rethrown unchanged.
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
import com.rentebex.eas.engine.protocol.client.request.RequestGetHierarchy;
import com.rentebex.eas.engine.protocol.client.response.ResponseGetHierarchy;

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

public final class CommandGetHierarchy extends
		EASCommandBase<RequestGetHierarchy, ResponseGetHierarchy> {
	private static final Log log = AndLogFactory
			.getLog(CommandGetHierarchy.class);
	/**
	 * Stays -1 until the constructor reads the command default; in this class the value is only
	 * reported to the notifier, because execute below is called without it.
	 */
	private int mTimeout = -1;

	public CommandGetHierarchy(Context ctx, Properties properties)
			throws EASClientException, EASVersionException, PolicyException,
			MalformedURLException, ProtocolException, ClientProtocolException,
			HttpResponseException, SSLException, UnknownHostException,
			SocketException, SocketTimeoutException, InterruptedIOException,
			IOException {
		super(ctx, properties);
		try {
			mTimeout = RequestGetHierarchy.COMMAND.timeout();
			mRequest = new RequestGetHierarchy(mClient);
			log.debug(mRequest);
		} catch (SetURIException e) {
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
			response = mClient.execute(mRequest);
		} finally {
			// In finally so every onRequestPrepared is matched by onRequestExecuted; if execute
			// throws, the notifier gets a null response and the exception still propagates.
			notifier.onRequestExecuted(mRequest, response, mTimeout);
		}

		try {
			mResponse = new ResponseGetHierarchy(response);
			log.debug(mResponse);
			// A reply that parses but carries the provision flag becomes PolicyException before
			// onResponsePrepared, so the notifier only receives responses without that flag.
			if (mResponse.isProvisionException())
				throw new PolicyException("Provision exception occured.");
			notifier.onResponsePrepared(mRequest, mResponse);
		} catch (WbxmlException e) {
			throw new EASClientException(e);
		} catch (HttpResponseException e) {
			// This handler covers only the parsing block, which runs after execute has returned,
			// so response holds that call's result.
			StatusLine status = response.getStatusLine();
			log.error(" === GetHierarchy response === \n" + status);
			switch (status.getStatusCode()) {
			case 403:
			case 449:
				throw new PolicyException(status.getReasonPhrase());
			case 451:
				// The redirect exception keeps the original HttpResponseException as its cause,
				// together with whatever Utils.checkRedirectHost derives from the response.
				throw new Exceptions.RedirectException(e,
						Utils.checkRedirectHost(response));
			default:
				throw e;
			}
		}
	}
}
