/*
 * Sends one meeting-response request built from the caller's MeetingResponseElement and parses the
 * server's reply. The constructor reads the command's default timeout and encodes the element. A
 * URI failure or a WBXML encoding failure is rethrown as EASClientException, and the encoding
 * failure first logs the element at warn level. makeupResponse reports the request, executes it,
 * reports completion, parses the reply into mResponse, raises PolicyException for a flagged
 * provision exception and then notifies. HTTP errors during parsing map 403 and 449 to
 * PolicyException and rethrow every other status.
 */
package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestMeetingResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseMeetingResponse;
import com.rentebex.eas.engine.protocol.namespace.MeetingResponse.MeetingResponseElement;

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

public final class CommandMeetingResponse
	extends EASCommandBase<RequestMeetingResponse, ResponseMeetingResponse> {
	private static final Log log = AndLogFactory.getLog(CommandMeetingResponse.class);
	
	/**
	 * Taken from RequestMeetingResponse.COMMAND; the value reaches the notifier only, as execute
	 * is called without it.
	 */
	private int mTimeout = -1;
	
	public CommandMeetingResponse(Context ctx, Properties properties, MeetingResponseElement mtg)
	throws EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException,
	ClientProtocolException, HttpResponseException,
	SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException,
	IOException {
		super(ctx, properties);
		try {
			mTimeout = RequestMeetingResponse.COMMAND.timeout();
			mRequest = new RequestMeetingResponse(mClient, mtg);
			log.debug(mRequest);
		} catch (SetURIException e) {
			throw new EASClientException(e);
		} catch (WbxmlException e) {
			// The input element is logged because the request object was never created when
			// encoding failed.
			log.warn(" === MeetingResponse request === \n" + mtg);
			throw new EASClientException(e);
		}
	}

	@Override
	protected void makeupResponse(CommandNotifier notifier) throws HttpResponseException, SocketException,
	SocketTimeoutException, UnknownHostException,
	SSLException, PolicyException, EASClientException, InterruptedIOException, IOException {
		notifier.onRequestPrepared(mRequest, mTimeout);

		HttpResponse response = null;
		try {
			response = mClient.execute(mRequest);
		} finally {
			// Placed in finally so the notifier hears about execution even when the call throws;
			// the response passed is then still null.
			notifier.onRequestExecuted(mRequest, response, mTimeout);
		}
		
		try {
			mResponse = new ResponseMeetingResponse(response);
			log.debug(mResponse);
			// A parsed reply that flags a provision exception ends here as PolicyException, so
			// onResponsePrepared sees only unflagged responses.
			if (mResponse.isProvisionException())
				throw new PolicyException("Provision exception occured.");
			notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
			throw new EASClientException(e);
        } catch (HttpResponseException e) {
			StatusLine status = response.getStatusLine();
			log.error(" === MeetingResponse response === \n" + status);
			// Status 403 falls through to 449, and both become PolicyException with the server's
			// reason phrase; any other status is rethrown unchanged.
			switch (status.getStatusCode()) {
			case 403:
			case 449:	throw new PolicyException(status.getReasonPhrase());
			default:	throw e;
			}
        }
	}
}
