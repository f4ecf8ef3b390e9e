/*
 * Sends a mail message held in an RFC 822 file, with the caller's saveToSent flag, and reports
 * each stage to a CommandNotifier. The constructor takes the command's fixed timeout and builds
 * mRequest from the file after the base class has set up mClient. Only a URI failure is wrapped
 * into EASClientException. makeupResponse calls onRequestPrepared, executes, calls
 * onRequestExecuted in a finally, then parses the reply into mResponse and calls
 * onResponsePrepared. HTTP 403 and 449 become PolicyException and other HTTP errors are rethrown;
 * there is no provision check and no WBXML catch.
 */
package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestSendMail;
import com.rentebex.eas.engine.protocol.client.response.ResponseSendMail;

import java.io.File;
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

public final class CommandSendMail extends
		EASCommandBase<RequestSendMail, ResponseSendMail> {

	private static final Log log = AndLogFactory.getLog(CommandSendMail.class);

	/**
	 * Holds the command's fixed default. It is given to the notifier but not to execute.
	 */
	private int mTimeout = -1;

	public CommandSendMail(Context context, Properties props, File rfc822File,
			boolean saveToSent) throws EASClientException, EASVersionException,
			PolicyException, MalformedURLException, ProtocolException,
			ClientProtocolException, HttpResponseException, SSLException,
			UnknownHostException, SocketException, SocketTimeoutException,
			InterruptedIOException, IOException {
		super(context, props);
		try {
			mTimeout = RequestSendMail.COMMAND.timeout();
			// Only SetURIException is wrapped here. Anything else RequestSendMail throws leaves
			// the constructor as it is.
			mRequest = new RequestSendMail(mClient, rfc822File, saveToSent);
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
		// Null if execute throws, so the finally block can still report the attempt to the
		// notifier.
		HttpResponse response = null;
		try {
			response = mClient.execute(mRequest);
		} finally {
			notifier.onRequestExecuted(mRequest, response, mTimeout);
		}

		try {
			mResponse = new ResponseSendMail(response);
			log.debug(mResponse);
			notifier.onResponsePrepared(mRequest, mResponse);
		} catch (HttpResponseException e) {
			StatusLine status = response.getStatusLine();
			log.error(" === SendMail (2007 and earlier) response === \n"
					+ status);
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
