/*
 * Sends one item-estimate request built from the caller's GetItemEstimateElement and parses the
 * server's reply. Construction reads the command's default timeout and encodes the element into
 * the request. A URI failure or a WBXML encoding failure is rethrown as EASClientException, and
 * the encoding failure first logs the element at warn level. makeupResponse notifies before and
 * after execution, parses the reply into mResponse, turns a flagged provision exception into
 * PolicyException and only then reports the response. HTTP errors during parsing map 403 and 449
 * to PolicyException and rethrow every other status.
 */
package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestGetItemEstimate;
import com.rentebex.eas.engine.protocol.client.response.ResponseGetItemEstimate;
import com.rentebex.eas.engine.protocol.namespace.ItemEstimate.GetItemEstimateElement;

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

public final class CommandGetItemEstimate
	extends EASCommandBase<RequestGetItemEstimate, ResponseGetItemEstimate> {
	private static final Log log = AndLogFactory.getLog(CommandGetItemEstimate.class);
	/**
	 * Set from the command default in the constructor; here it only reaches the notifier, because
	 * execute is called without a timeout.
	 */
	private int mTimeout = -1;
	
	public CommandGetItemEstimate(Context ctx, Properties properties, GetItemEstimateElement get)
	throws EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException,
	ClientProtocolException, HttpResponseException,
	SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException,
	IOException {
		super(ctx, properties);
		try {
			mTimeout = RequestGetItemEstimate.COMMAND.timeout();
			mRequest = new RequestGetItemEstimate(mClient, get);
			log.debug(mRequest);
		} catch (SetURIException e) {
			throw new EASClientException(e);
		} catch (WbxmlException e) {
			// Logs the input element, not mRequest, because mRequest was never assigned when
			// encoding failed.
			log.warn(" === GetItemEstimate request === \n" + get);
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
			// Runs even when execute throws, so the notifier always sees the execution step, with
			// a null response in the failure case.
			notifier.onRequestExecuted(mRequest, response, mTimeout);
		}
		
		try {
			mResponse = new ResponseGetItemEstimate(response);
			log.debug(mResponse);
			// Parsing can succeed while the reply still flags a provision exception; that case is
			// raised as PolicyException and the notifier never receives the response.
			if (mResponse.isProvisionException())
				throw new PolicyException("Provision exception occured.");
			notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
			throw new EASClientException(e);
        } catch (HttpResponseException e) {
			StatusLine status = response.getStatusLine();
			log.error(" === GetItemEstimate response === \n" + status);
			// Only 403 and 449 become PolicyException; any other status, such as 500, leaves this
			// method as the original HttpResponseException.
			switch (status.getStatusCode()) {
			case 403:
			case 449:	throw new PolicyException(status.getReasonPhrase());
			default:	throw e;
			}
        }
	}
}
