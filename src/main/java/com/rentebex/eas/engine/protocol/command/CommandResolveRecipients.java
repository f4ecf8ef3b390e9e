/*
 * Sends a ResolveRecipients request built from a ResolveRecipientsElement and reports each stage
 * to a CommandNotifier. The constructor runs after the base class has set up mClient. It takes the
 * command's fixed timeout and builds mRequest, turning a bad URI or a WBXML encoding failure into
 * EASClientException. makeupResponse calls onRequestPrepared, executes without a timeout argument,
 * and calls onRequestExecuted in a finally even if execution threw. It then parses the reply into
 * mResponse and calls onResponsePrepared last. A reply flagged as a provision exception, or an
 * HTTP 403 or 449, is reported as PolicyException; other HTTP errors are rethrown unchanged.
 */
package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestResolveRecipients;
import com.rentebex.eas.engine.protocol.client.response.ResponseResolveRecipients;
import com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.ResolveRecipientsElement;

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

public final class CommandResolveRecipients extends
		EASCommandBase<RequestResolveRecipients, ResponseResolveRecipients> {

	private static final Log log = AndLogFactory
			.getLog(CommandResolveRecipients.class);

	/**
	 * Holds the command's fixed default. It is given to both notifier callbacks but not to
	 * execute.
	 */
	private int mTimeout = -1;

	public CommandResolveRecipients(Context context, Properties props,
			ResolveRecipientsElement resolveRecipients)
			throws EASClientException, EASVersionException, PolicyException,
			MalformedURLException, ProtocolException, ClientProtocolException,
			HttpResponseException, SSLException, UnknownHostException,
			SocketException, SocketTimeoutException, InterruptedIOException,
			IOException {
		super(context, props);
		try {
			mTimeout = RequestResolveRecipients.COMMAND.timeout();
			mRequest = new RequestResolveRecipients(mClient, resolveRecipients);
			log.debug(mRequest);
		} catch (SetURIException e) {
			throw new EASClientException(e);
		} catch (WbxmlException e) {
			// The element is logged only on encoding failure, so the input that could not be
			// encoded can be inspected before the wrapped error is thrown.
			log.warn(" === ResolveRecipients request === \n"
					+ resolveRecipients);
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
		// Null if execute throws, so the finally block can still pass a value to the notifier.
		HttpResponse response = null;
		try {
			response = mClient.execute(mRequest);
		} finally {
			notifier.onRequestExecuted(mRequest, response, mTimeout);
		}

		try {
			mResponse = new ResponseResolveRecipients(response);
			log.debug(mResponse);
			// Checked before onResponsePrepared, so the notifier is told of a response only when
			// it is not flagged as a provision exception.
			if (mResponse.isProvisionException()) {
				throw new PolicyException("Provision exception occured.");
			}
			notifier.onResponsePrepared(mRequest, mResponse);
		} catch (WbxmlException e) {
			throw new EASClientException(e);
		} catch (HttpResponseException e) {
			StatusLine status = response.getStatusLine();
			log.error(" === ResolveRecipients response === \n" + status);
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
