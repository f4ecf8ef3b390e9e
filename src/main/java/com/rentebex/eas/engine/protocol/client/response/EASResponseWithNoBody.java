/*
 * Response with no meaningful body: the constructor drains any entity right after the status check
 * and ignores drain failures, and getResponseBody returns null, so toString prints "null" after
 * the headers.
 */
package com.rentebex.eas.engine.protocol.client.response;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * EAS Command Responses without a body.
 */
abstract class EASResponseWithNoBody extends EASResponse {
	protected static final Log log = AndLogFactory.getLog(EASResponseWithNoBody.class);

	public EASResponseWithNoBody(HttpResponse response) throws HttpResponseException {
		super(response);
		if (mEntity != null) {
			try {
				mEntity.consumeContent();
			} catch (final Exception e) {
			}
		}
	}

	@Override
	public String getResponseBody() {
		return null;
	}

}
