/*
 * Builds a ValidateCert request from a ValidateCertElement, sends it through the base class's
 * client, and parses the reply into a ResponseValidateCert. The constructor turns URI and WBXML
 * build failures into EASClientException. makeupResponse reports each stage to the notifier and
 * maps a provision-flagged reply or HTTP 403/449 to PolicyException. Every other HTTP error is
 * rethrown unchanged.
 */
package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestValidateCert;
import com.rentebex.eas.engine.protocol.client.response.ResponseValidateCert;
import com.rentebex.eas.engine.protocol.namespace.ValidateCert.ValidateCertElement;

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

public final class CommandValidateCert extends EASCommandBase<RequestValidateCert, ResponseValidateCert> {
	private static final Log log = AndLogFactory.getLog(CommandValidateCert.class);

	/**
	 * Set in the constructor from RequestValidateCert.COMMAND; only passed to the notifier
	 * callbacks.
	 */
	private int mTimeout = CommandNotifier.NO_TIMEOUT;

	public CommandValidateCert(
			Context context,
			Properties info,
			ValidateCertElement ele
	) throws EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException {
		// mClient is created here and the request below is built against it.
		super(context, info);
		try {
			mTimeout = RequestValidateCert.COMMAND.timeout();
			mRequest = new RequestValidateCert(mClient, ele);
			log.debug(mRequest);
		} catch (SetURIException e) {
			throw new EASClientException(e);
		} catch (WbxmlException e) {
			// Logs the element whose WBXML encoding failed.
			log.debug(" === ValidateCert request === \n" + ele);
			throw new EASClientException(e);
		}
	}

	@Override
	protected void makeupResponse(
			CommandNotifier notifier
	) throws HttpResponseException, SocketException, SocketTimeoutException, UnknownHostException, SSLException, PolicyException, EASClientException, InterruptedIOException, IOException {
		// Notifier is told about the request and timeout before sending.
		notifier.onRequestPrepared(mRequest, mTimeout);

		HttpResponse response = null;

		// The finally block reports execution to the notifier even when execute throws; response
		// stays null in that case.
		try {
			response = mClient.execute(mRequest);
		} finally {
			notifier.onRequestExecuted(mRequest, response, mTimeout);
		}

		try {
			mResponse = new ResponseValidateCert(response);
			log.debug(mResponse);
			
			// Checked before onResponsePrepared, so the notifier only sees replies that passed
			// this test.
			if (mResponse.isProvisionException()) {
				throw new PolicyException("Provision exception occured.");
			}

			notifier.onResponsePrepared(mRequest, mResponse);
		} catch (WbxmlException e) {
			// The WBXML error type is carried into the client exception.
			throw new EASClientException(e, e.getErrorType());
		} catch (HttpResponseException e) {
			StatusLine status = response.getStatusLine();
			
			log.error(" === ValidateCert response === \n" + status);

			// Both 403 and 449 become PolicyException using the status line's reason phrase.
			switch (status.getStatusCode()) {
			/*
			 * Although device is not provisioned
			 * but do forbid at server-side 
			 */
			case 403:
			case 449: {
				throw new PolicyException(status.getReasonPhrase());
			}

			//TODO: others
			}

			// Any other status rethrows the original HttpResponseException.
			throw e;
		}
	}
}
