/*
 * Performs one ItemOperations request for the given element and long id, and parses the reply. The
 * constructor reads the command's default timeout and builds the request. A URI failure or a WBXML
 * encoding failure becomes EASClientException, and the encoding failure first logs the element.
 * makeupResponse reports the prepared request, executes it with the stored timeout, reports
 * completion and then parses the reply. A flagged provision exception becomes PolicyException
 * before the notifier sees the response. HTTP errors during parsing map only status 449 to
 * PolicyException; every other status is rethrown.
 */
package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestItemOperations;
import com.rentebex.eas.engine.protocol.client.response.ResponseItemOperations;
import com.rentebex.eas.engine.protocol.namespace.ItemOperations.ItemOperationsElement;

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

public final class CommandItemOperations
	extends EASCommandBase<RequestItemOperations, ResponseItemOperations> {
	private static final Log log = AndLogFactory.getLog(CommandItemOperations.class);
	/**
	 * Filled from RequestItemOperations.COMMAND in the constructor and passed both to the notifier
	 * and to execute, so here it also governs the call itself.
	 */
	private int mTimeout = -1;
	
	public CommandItemOperations(Context ctx, Properties properties, ItemOperationsElement itemOp, String longId)
	throws EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException,
	ClientProtocolException, HttpResponseException,
	SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException,
	IOException {
		super(ctx, properties);
		try {
			mTimeout = RequestItemOperations.COMMAND.timeout();
			mRequest = new RequestItemOperations(mClient, itemOp, longId);
			log.debug(mRequest);
		} catch (SetURIException e) {
			throw new EASClientException(e);
		} catch (WbxmlException e) {
			// The element is logged because the request that should have held it was never built.
			log.warn(" === ItemOperations request === \n" + itemOp);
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
			// Unlike calls that omit it, this one hands mTimeout to the client, so the request
			// runs with the command's own timeout.
			response = mClient.execute(mRequest, mTimeout);
		} finally {
			// Kept in finally so the notifier's prepared/executed calls stay paired; a failed
			// execute reports a null response.
			notifier.onRequestExecuted(mRequest, response, mTimeout);
		}
		
		try {
			mResponse = new ResponseItemOperations(response);
			log.debug(mResponse);
			// The provision check comes before onResponsePrepared, so a flagged reply ends as
			// PolicyException and is never reported as prepared.
			if (mResponse.isProvisionException())
				throw new PolicyException("Provision exception occured.");
			notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
			throw new EASClientException(e);
        } catch (HttpResponseException e) {
			StatusLine status = response.getStatusLine();
			log.error(" === ItemOperations response === \n" + status);
			// Here 403 is not mapped: it falls to default and leaves as the original
			// HttpResponseException, while 449 becomes PolicyException.
			switch (status.getStatusCode()) {
			case 449:	throw new PolicyException(status.getReasonPhrase());
			default:	throw e;
			}
        }
	}
}
