/*
 * Base for responses whose body stays a raw stream: it exposes the entity content, length,
 * encoding and type without reading them, and consume drains the entity. Encoding and type come
 * from the entity when it carries them, and otherwise from the last matching response header.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.client.EASClientException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.protocol.HTTP;

/**
 * EAS Command Responses with a binary body.
 */
abstract class EASResponseWithBinaryBody extends EASResponse {
	protected static final Log log = AndLogFactory.getLog(EASResponseWithBinaryBody.class);

	/**
	 * Raised by subclasses when the declared content type is not the one they expect; false by
	 * default.
	 */
	protected boolean mIsInvalidContentType = false;

	public EASResponseWithBinaryBody(HttpResponse response) throws HttpResponseException {
		super(response);
		setHeaders(response.getAllHeaders());
	}

	public InputStream getResponseBodyStream() throws EASClientException {
		try {
			// A missing entity yields null, and getContent failures are rethrown as client
			// exceptions.
			return (mEntity != null) ? mEntity.getContent() : null;
		} catch (IllegalStateException e) {
			throw new EASClientException(e);
		} catch (IOException e) {
			throw new EASClientException(e);
		}
	}

	public long getContentLength() {
		// Returns 0 when there is no entity; HttpClient entities report a negative number when the
		// length is unknown.
		return (mEntity != null) ? mEntity.getContentLength() : 0;
	}

	public long consume() {
		if (mEntity != null) {
			try {
				mEntity.consumeContent();
			} catch (IOException e) {
			}
		}
		return 0;
	}

	public String getContentEncoding() {
		String encoding = null;
		if (mEntity != null && mEntity.getContentEncoding() != null) {
			encoding = mEntity.getContentEncoding().getValue();
		} else {
			Header h = this.getLastHeader(HTTP.CONTENT_ENCODING);
			encoding = (h != null) ? h.getValue() : null;
		}
		return encoding;
	}

	public String getContentType() {
		String type = null;
		if (mEntity != null && mEntity.getContentType() != null) {
			type = mEntity.getContentType().getValue();
		} else {
			Header h = this.getLastHeader(HTTP.CONTENT_TYPE);
			type = (h != null) ? h.getValue() : null;
		}
		return type;
	}

	@Override
	public String getResponseBody() throws EASClientException {
		// Summarizes the body as its type and length without touching the stream, e.g.
		// "Content-Type: application/vnd.ms-sync.wbxml, Content-Length: 120".
		return String.format(Locale.ENGLISH, "Content-Type: %s, Content-Length: %d", getContentType(),
				getContentLength());
	}

}
