/*
 * Fetches an item through an ItemOperations request and parses the reply as signed MIME, using the
 * stored context and file path. The constructor keeps the context and the sign-data path, reads
 * the command's default timeout and builds the request. A URI failure or a WBXML encoding failure
 * is rethrown as EASClientException. makeupResponse notifies, executes, notifies again and then
 * builds ResponseSignedMimeItemOperations from the context, the reply and the path. No provision
 * check is made on the parsed response. Among HTTP errors raised while parsing, only status 449
 * becomes PolicyException; any other status is rethrown.
 */
package com.rentebex.eas.engine.protocol.command;

import android.content.Context;

import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.SetURIException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.RequestItemOperations;
import com.rentebex.eas.engine.protocol.client.response.ResponseSignedMimeItemOperations;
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

public class CommandItemOperationsSignMime
		extends
		EASCommandBase<RequestItemOperations, ResponseSignedMimeItemOperations> {
	private static final Log log = AndLogFactory
			.getLog(CommandItemOperations.class);
	/**
	 * Read from the command default; it is only reported to the notifier, since execute below is
	 * called without it.
	 */
	private int mTimeout = -1;
	/**
	 * Kept only so makeupResponse can hand it to the signed-MIME response parser.
	 */
	private Context mContext;
	/**
	 * Passed through unchanged to the response parser; this class never reads or checks the path
	 * itself.
	 */
	private String mSignDataFilePath;

	public CommandItemOperationsSignMime(Context ctx, Properties properties,
			ItemOperationsElement itemOp, String longId, String signDataFilePath)
			throws EASClientException, EASVersionException, PolicyException,
			MalformedURLException, ProtocolException, ClientProtocolException,
			HttpResponseException, SSLException, UnknownHostException,
			SocketException, SocketTimeoutException, InterruptedIOException,
			IOException {
		super(ctx, properties);
		mContext = ctx;
		mSignDataFilePath = signDataFilePath;
		try {
			mTimeout = RequestItemOperations.COMMAND.timeout();
			mRequest = new RequestItemOperations(mClient, itemOp, longId);
			log.debug(mRequest);
		} catch (SetURIException e) {
			throw new EASClientException(e);
		} catch (WbxmlException e) {
			// Logs the element the caller supplied, since mRequest was not assigned when encoding
			// failed.
			log.warn(" === ItemOperations request === \n" + itemOp);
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
		// In finally so onRequestExecuted is paired with onRequestPrepared even when execute
		// throws; the notifier then gets a null response.
		HttpResponse response = null;
		try {
			response = mClient.execute(mRequest);
		} finally {
			notifier.onRequestExecuted(mRequest, response, mTimeout);
		}

		try {
			// Built without the provision check the sibling commands make, so any PolicyException
			// this method raises itself comes only from status 449 below.
			mResponse = new ResponseSignedMimeItemOperations(mContext,
					response, mSignDataFilePath);
			log.debug(mResponse);
			notifier.onResponsePrepared(mRequest, mResponse);
		} catch (WbxmlException e) {
			throw new EASClientException(e);
		} catch (HttpResponseException e) {
			StatusLine status = response.getStatusLine();
			log.error(" === ItemOperations response === \n" + status);
			switch (status.getStatusCode()) {
			// Only 449 maps to PolicyException; a 403 or any other status is rethrown as the
			// original HttpResponseException.
			case 449:
				throw new PolicyException(status.getReasonPhrase());
			default:
				throw e;
			}
		}
	}
}
