/*
 * Parses a WBXML body into a kXML document during construction, unwrapping it first when the
 * content encoding is gzip, and then drains the entity. Subclasses read the parsed tree through
 * getRootElement, isProvisionException checks the first top-level Status value, and
 * getResponseBody serializes the tree back to XML text. Parse failures become WbxmlException, with
 * the extra code set to 2 when the content type was flagged and to 1 otherwise.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.EasConstants;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.WbxmlHelper;
import com.rentebex.eas.engine.protocol.XmlHelper;
import com.rentebex.eas.engine.protocol.client.EASClientException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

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
 * EAS Command WBXML Responses.
 */
abstract class EASResponseWithWbxmlBody extends EASResponseWithBinaryBody {
	protected static final Log log = AndLogFactory.getLog(EASResponseWithWbxmlBody.class);

	/**
	 * Stays null when the body length is 0; getRootElement and getResponseBody then throw.
	 */
	private Document mDocument = null;

	public EASResponseWithWbxmlBody(HttpResponse response) throws WbxmlException, HttpResponseException {
		super(response);

		// Raised only for a non-empty body of another type; parsing is still attempted, and the
		// flag changes only the code reported on failure.
		if (!"application/vnd.ms-sync.wbxml".equalsIgnoreCase(getContentType()) && getContentLength() > 0) {
			System.out.println("!! EAS Server response is invalid content type");
			mIsInvalidContentType = true;
		}
		// Compares with 0 rather than testing for a positive length, so an entity of unknown
		// (negative) length is still parsed.
		if (getContentLength() != 0) {
			try {
				boolean isGzipCompressed = "gzip".equals(getContentEncoding());
				XmlPullParser xmlPullParser = WbxmlHelper.createParser(false);
				if (isGzipCompressed) {
					xmlPullParser.setInput(new GZIPInputStream(mEntity.getContent()), null);
				} else {
					xmlPullParser.setInput(mEntity.getContent(), null);
				}
				mDocument = new Document();
				mDocument.parse(xmlPullParser);
			} catch (XmlPullParserException e) {
				throw new WbxmlException("failed to find an id", (mIsInvalidContentType) ? 2 : 1);
			} catch (IOException e) {
				String msg = (e != null && e.getMessage() != null) ? e.getMessage() : "";
				// These message texts map known decode failures reported as I/O errors onto the
				// same exception as a parser error; any other I/O error is wrapped unchanged.
				if (msg.contains("failed to find an id") || msg.contains("ActiveSync do not use String tables")
						|| msg.contains("ActiveSync do not use") || msg.contains("Unexpected EOF")
						|| msg.contains("invalid sp")) {
					throw new WbxmlException("failed to find an id", (mIsInvalidContentType) ? 2 : 1);
				} else {
					throw new WbxmlException(e);
				}
			} catch (OutOfMemoryError e) {
				// Drops any partly built document before reporting the memory failure with code 0.
				mDocument = null;
				throw new WbxmlException(e, 0);
			} catch (NullPointerException e) {
				e.printStackTrace();
				throw new WbxmlException("failed to find an id", (mIsInvalidContentType) ? 2 : 1);
			} catch (ClassCastException e) {
				e.printStackTrace();
				throw new WbxmlException("failed to find an id", (mIsInvalidContentType) ? 2 : 1);
			} finally {
				if (mEntity != null) {
					try {
						mEntity.consumeContent();
					} catch (final Exception e) {
					}
				}
			}
		} else {
			if (mEntity != null) {
				try {
					mEntity.consumeContent();
				} catch (final Exception e) {
				}
			}
		}
	}

	protected Element getRootElement() throws EASResponseException {
		if (mDocument == null) {
			throw new EASResponseException("Body is empty.");
		}
		try {
			return mDocument.getRootElement();
		} catch (Exception e) {
			throw new EASResponseException("Root is empty.");
		}
	}

	private boolean isGlobalEasError(int errorType) {
		// Stays false when the body or root is missing, no Status child exists, Status has no
		// child, or its text is not an integer.
		boolean isProvErr = false;

		try {
			Element root = getRootElement();
			int childCount = root.getChildCount();
			for (int i = 0; i < childCount; i++) {
				// Each root child is cast to Element, and the first child of Status is read as its
				// text.
				Element child = (Element) root.getChild(i);

				if (child.getName().equals("Status")) {
					String globalErrorStatus = "";
					if (child.getChildCount() > 0) {
						globalErrorStatus = (String) child.getChild(0);
					}
					if (globalErrorStatus != null && globalErrorStatus.length() > 0) {
						try {
							int errCode = Integer.parseInt(globalErrorStatus);
							// errorType 1 tests the code with isProvisionError and 2 with
							// isMailBoxQuotaError; any other value leaves the result false.
							switch (errorType) {
							case 1:
								if (EasConstants.EASGlobalErrorStatus.isProvisionError(errCode)) {
									isProvErr = true;
								}
								break;
							case 2:
								if (EasConstants.EASGlobalErrorStatus.isMailBoxQuotaError(errCode)) {
									isProvErr = true;
								}
								break;
							}
						} catch (Exception e) {
						}
					}
					break; // only the first 'Status' element is checked
				}
			}
		} catch (EASResponseException e) {
		}
		return isProvErr;
	}

	public boolean isProvisionException() {
		return isGlobalEasError(1);
	}

	@Override
	public String getResponseBody() throws EASClientException {
		// An empty response throws here, which toString swallows.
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
