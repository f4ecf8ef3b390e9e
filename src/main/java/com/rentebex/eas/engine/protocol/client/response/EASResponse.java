/*
 * Wraps an HTTP response as a protocol command response by copying its status line, headers and
 * entity, and throws on any status other than 200 after draining the entity. Subclasses supply
 * getResponseBody and may override getTopElement and getCommand, which return null here.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicHttpResponse;

/**
 * EAS Command Responses.
 */
public abstract class EASResponse extends BasicHttpResponse {
	protected static final Log log = AndLogFactory.getLog(EASResponse.class);

	/**
	 * Kept so that subclasses can read and drain the body in their own constructors.
	 */
	protected final HttpEntity mEntity;

	public EASResponse(HttpResponse response) throws HttpResponseException {
		super(response.getStatusLine());
		setHeaders(response.getAllHeaders());
		mEntity = response.getEntity();
		setEntity(mEntity);

		final int statusCode = getStatusLine().getStatusCode();
		switch (statusCode) {
		case HttpStatus.SC_OK:
			break;
		default:
			// Drains the entity first so its content is released; a drain failure is ignored so
			// the status error still surfaces.
			if (mEntity != null) {
				try {
					mEntity.consumeContent();
				} catch (final Exception e) {
				}
			}
			throw new HttpResponseException(statusCode, getStatusLine().getReasonPhrase());
		}
	}

	/** The parsed body's root element; null for responses without an element body. */
	public TopLevelElement getTopElement() {
		return null;
	}

	public EASCommandBase.EASCommand getCommand() {
		return null;
	}

	public abstract String getResponseBody() throws EASClientException;

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.getStatusLine());
		sb.append("\r\n");
		Header[] hh = this.getAllHeaders();
		for (Header h : hh) {
			sb.append(h);
			sb.append("\r\n");
		}
		// If getResponseBody throws a client exception or runs out of memory, the text ends at the
		// blank line after the headers.
		try {
			sb.append("\r\n");
			sb.append(this.getResponseBody());
		} catch (EASClientException e) {
		} catch (OutOfMemoryError e) {
		}
		return sb.toString();
	}

}
