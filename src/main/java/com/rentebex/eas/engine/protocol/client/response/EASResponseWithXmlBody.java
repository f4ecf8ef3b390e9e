/*
 * Takes the text body already read by the parent constructor, parses it as XML into a kXML
 * document, and keeps that tree for subclasses through getRootElement. getResponseBody serializes
 * the tree back to text, so toString shows the reserialized document rather than the raw body.
 * Parser, I/O and out-of-memory failures all surface from the constructor as XmlException.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.XmlException;
import com.rentebex.eas.engine.protocol.XmlHelper;
import com.rentebex.eas.engine.protocol.client.EASClientException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * EAS Command Xml Responses.
 */
abstract class EASResponseWithXmlBody extends EASResponseWithTextBody {
	protected static final Log log = AndLogFactory.getLog(EASResponseWithXmlBody.class);

	private Document mDocument = null;

	public EASResponseWithXmlBody(HttpResponse response) throws EASClientException, XmlException, HttpResponseException {
		super(response);

		// A null body, from an empty or absent entity, leaves mDocument null, so later root
		// lookups throw EASResponseException.
		if (mBody != null) {
			try {
				// Reencoded with the platform default charset, as the parent decoded it; the null
				// encoding argument leaves the parser to detect the encoding from the bytes.
				ByteArrayInputStream bais = new ByteArrayInputStream(mBody.getBytes());
				XmlPullParser xmlPullParser = XmlHelper.createParser(false);
				xmlPullParser.setInput(bais, null);
				mDocument = new Document();
				mDocument.parse(xmlPullParser);
			} catch (XmlPullParserException e) {
				throw new XmlException(e);
			} catch (IOException e) {
				throw new XmlException(e);
			} catch (OutOfMemoryError e) {
				throw new XmlException(e);
			}
		}

	}

	protected Element getRootElement() throws EASResponseException {
		if (mDocument == null) {
			throw new EASResponseException("Body is empty.");
		}
		try {
			// Any failure in the document's own root lookup is reported as a missing root.
			return mDocument.getRootElement();
		} catch (Exception e) {
			throw new EASResponseException("Root is empty.");
		}
	}

	@Override
	public String getResponseBody() throws EASClientException {
		if (mDocument == null) {
			throw new EASClientException("Body is empty.");
		}
		try {
			ByteArrayOutputStream xmlBodyStream = new ByteArrayOutputStream();
			XmlSerializer xmlSerializer = XmlHelper.createSerializer(true);
			xmlSerializer.setOutput(xmlBodyStream, null);
			mDocument.write(xmlSerializer);
			return xmlBodyStream.toString();
		} catch (IOException e) {
			throw new EASClientException(e);
		} catch (OutOfMemoryError e) {
			throw new EASClientException(e);
		}
	}

}
