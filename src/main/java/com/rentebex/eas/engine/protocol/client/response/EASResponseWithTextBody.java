/*
 * Reads the whole entity into a string during construction and then drains it, so the body stays
 * available in mBody after the content is released.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.client.EASClientException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * EAS Command Responses with a text body.
 */
abstract class EASResponseWithTextBody extends EASResponse {
	protected static final Log log = AndLogFactory.getLog(EASResponseWithTextBody.class);

	protected String mBody = null;

	public EASResponseWithTextBody(HttpResponse response) throws EASClientException, HttpResponseException {
		super(response);
		setHeaders(response.getAllHeaders());

		if (mEntity != null) {
			try {
				// A zero length skips reading and leaves mBody null; an unknown (negative) length
				// is still read.
				if (mEntity.getContentLength() != 0) {
					try {
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						mEntity.writeTo(outputStream);
						// Decoded with the platform default charset, not with any charset the
						// response declares.
						mBody = new String(outputStream.toByteArray());
					} catch (IOException e) {
						throw new EASClientException(e);
					}
				}
			} finally {
				try {
					mEntity.consumeContent();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public String getResponseBody() throws EASClientException {
		return mBody;
	}

}
