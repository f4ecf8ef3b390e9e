/*
 * Sends one move-items request built from the caller's MoveItemsElement and parses the server's
 * reply. The constructor reads the command's default timeout and encodes the element. A URI
 * failure or a WBXML encoding failure becomes EASClientException, and the encoding failure first
 * logs the element at warn level. makeupResponse notifies before and after executing, parses the
 * reply into mResponse, turns a flagged provision exception into PolicyException and only then
 * reports the response. HTTP errors during parsing map 403 and 449 to PolicyException and rethrow
 * every other status.
 */
package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestMoveItems;
import com.rentebex.eas.engine.protocol.client.response.ResponseMoveItems;
import com.rentebex.eas.engine.protocol.namespace.MoveItems.MoveItemsElement;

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

public final class CommandMoveItems
	extends EASCommandBase<RequestMoveItems, ResponseMoveItems> {
	private static final Log log = AndLogFactory.getLog(CommandMoveItems.class);
	/**
	 * Read from RequestMoveItems.COMMAND; it is only reported to the notifier, since execute is
	 * called without it.
	 */
	private int mTimeout = -1;
	
	public CommandMoveItems(Context ctx, Properties properties, MoveItemsElement move)
	throws EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException,
	ClientProtocolException, HttpResponseException,
	SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException,
	IOException {
		super(ctx, properties);
		try {
			mTimeout = RequestMoveItems.COMMAND.timeout();
			mRequest = new RequestMoveItems(mClient, move);
			log.debug(mRequest);
		} catch (SetURIException e) {
			throw new EASClientException(e);
		} catch (WbxmlException e) {
			// Logs the caller's element because mRequest is unassigned when encoding fails.
			log.warn(" === MoveItems request === \n" + move);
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
			// The finally keeps the prepared and executed notifications paired; a throwing execute
			// leaves the response null.
			notifier.onRequestExecuted(mRequest, response, mTimeout);
		}
		
		try {
			mResponse = new ResponseMoveItems(response);
			log.debug(mResponse);
			// A flagged reply becomes PolicyException here, before onResponsePrepared can run.
			if (mResponse.isProvisionException())
				throw new PolicyException("Provision exception occured.");
			notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
			throw new EASClientException(e);
        } catch (HttpResponseException e) {
			StatusLine status = response.getStatusLine();
			log.error(" === MoveItems response === \n" + status);
			// 403 and 449 both become PolicyException carrying the reason phrase; other statuses
			// leave as the original exception.
			switch (status.getStatusCode()) {
			case 403:
			case 449:   throw new PolicyException(status.getReasonPhrase());
			default:	throw e;
			}
        }
	}
}
