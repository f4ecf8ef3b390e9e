/*
 * Parses an XML response listing a user's endpoints into a single UserEndpointSet, using a SAX
 * handler that fills the set as elements stream past. Each sncUserEndpoint start element creates a
 * UserEndpoint from its attributes, nested sncService elements add services to it, and its end
 * element appends it to the set. An error element marks the set as failed, after which the text of
 * code and message elements is copied into the set's error code and message. The set is created
 * once per parser instance, so a second parse on the same instance adds to the same set.
 */
package com.motorola.hux.sncclient.protocol;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class UserEndPointsParser implements XmlResponseParser {

	private static final String SNC_DISPLAY_NAME = "displayName";
	private static final String SNC_ACCOUNT_NAME = "accountName";
	private static final String SNC_USER_NAME = "userName";
	private static final String SNC_USER_END_POINT = "sncUserEndpoint";
	private static final String SERVICE_NAME = "name";
	private static final String SERVICE_ID = "serviceId";
	private static final String SNC_SERVICE = "sncService";
	private static final String USER_END_POINT_ID = "userEndpointId";
	private static final String MASTER_END_POINT_ID = "endpointId";
	private static final String USER_END_POINT_PROVIDER = "provider";
	private static final String SNC_ERROR_MESSAGE = "message";
	private static final String SNC_ERROR_CODE = "code";
	private static final String SNC_ERROR = "error";
	/**
	 * Result shared by parseXmlResponse and the handler; it is returned even when parsing fails,
	 * with mIsError set.
	 */
	private UserEndpointSet mUserEndpointSet;
	
	
	public UserEndPointsParser() {
		mUserEndpointSet = new UserEndpointSet();
	}

	@Override
	public List<? extends SncResponse> parseXmlResponse(String response) {
		
		SAXParserFactory spf = SAXParserFactory.newInstance();

		try {
			// With external general and parameter entities off, entity references in the response
			// are not resolved from outside sources.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// Feature not supported by this parser; continue with its defaults
		}

		try {
			SAXParser sp = spf.newSAXParser();
			// The string is re-encoded as UTF-8 bytes for the SAX parser; a null response throws
			// here and is reported through the catch below.
			InputStream is = new ByteArrayInputStream(response.getBytes("UTF-8"));
			sp.parse(is, new ParseXml());

		} catch (Exception e) {
			// Any failure keeps whatever endpoints were added before it and only sets the error
			// flag.
			mUserEndpointSet.mIsError = true;
			Log.e(TAG, "Parser error = " + mUserEndpointSet.mIsError);

		}
		// Callers always get a one-element list holding the set, whether or not parsing succeeded.
		List<SncResponse> list = new ArrayList<SncResponse>();
		list.add(mUserEndpointSet);
		return list;
	}

	/**
	 * SAX calls these methods in document order. mUserEndpoint holds the endpoint being built
	 * between its start and end tags, and mTag names the error child whose text is being
	 * collected.
	 */
	class ParseXml extends DefaultHandler {

		private String mTag;
		private UserEndpoint mUserEndpoint;
		private String mErrorCode;
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) {
			
			if ((SNC_USER_END_POINT.equalsIgnoreCase(localName))
					|| (SNC_USER_END_POINT.equalsIgnoreCase(qName))) {
				mUserEndpoint = new UserEndpoint();
				int length = atts.getLength();
				for (int i = 0; i < length; i++) {
					String attrName = atts.getLocalName(i);
					// When the parser reports no local name, as happens without namespace
					// processing, the qualified name is matched instead.
					if (attrName == null || attrName.length() == 0) {
						attrName = atts.getQName(i);
					}
					if (SNC_USER_NAME.equalsIgnoreCase(attrName)) {
						mUserEndpoint.mEmailAddress = atts.getValue(i);
					} else if (USER_END_POINT_ID.equalsIgnoreCase(attrName)) {
						mUserEndpoint.mUserEndpointId = atts.getValue(i);
					} else if (USER_END_POINT_PROVIDER.equalsIgnoreCase(attrName)) {
						mUserEndpoint.mProvider = atts.getValue(i);
					} else if (MASTER_END_POINT_ID.equalsIgnoreCase(attrName)) {
						mUserEndpoint.mProviderId = atts.getValue(i);
					} else if (SNC_ACCOUNT_NAME.equalsIgnoreCase(attrName)) {
						mUserEndpoint.mAccountName = atts.getValue(i);
					} else if (SNC_DISPLAY_NAME.equalsIgnoreCase(attrName)) {
						mUserEndpoint.mDisplayName = atts.getValue(i);
					}
				}
			}
			else if ((SNC_SERVICE.equalsIgnoreCase(localName))
					|| (SNC_SERVICE.equalsIgnoreCase(qName))) {
				EndpointServices endPointServices = new EndpointServices();
				for (int i = 0; i < atts.getLength(); i++) {
					String attrName = atts.getLocalName(i);
					if (SERVICE_ID.equalsIgnoreCase(attrName)) {
						endPointServices.mServiceId = atts.getValue(i);
					} else if (SERVICE_NAME.equalsIgnoreCase(attrName)) {
						endPointServices.mServiceName = atts.getValue(i);
					}
				}
				// The service goes to the most recently started user endpoint, so sncService
				// elements are expected inside an sncUserEndpoint.
				mUserEndpoint.mServiceInfo.add(endPointServices);
			}

			else if ((SNC_ERROR.equalsIgnoreCase(localName))
					|| (SNC_ERROR.equalsIgnoreCase(qName))) {
				// Only the flag is set here; characters() ignores all text until it is set, so
				// code and message text outside an error element is dropped.
				mUserEndpointSet.mIsError = true;
			}
			
			else if ((SNC_ERROR_CODE.equalsIgnoreCase(localName))
					|| (SNC_ERROR_CODE.equalsIgnoreCase(qName))) {
				mTag = SNC_ERROR_CODE;
			}
			
			else if ((SNC_ERROR_MESSAGE.equalsIgnoreCase(localName))
					|| (SNC_ERROR_MESSAGE.equalsIgnoreCase(qName))) {
				mTag = SNC_ERROR_MESSAGE;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if ((SNC_USER_END_POINT.equalsIgnoreCase(localName))
					|| (SNC_USER_END_POINT.equalsIgnoreCase(qName))) {
				mUserEndpointSet.mUserEndPoints.add(mUserEndpoint);
			} else if ((SNC_ERROR_CODE.equalsIgnoreCase(localName))
					|| (SNC_ERROR_CODE.equalsIgnoreCase(qName))) {
				// The text gathered for the code element is parsed here, so a body of 401 sets
				// mErrorCode to 401. An empty or non-numeric body throws NumberFormatException,
				// which ends the parse and reaches the catch in parseXmlResponse.
				mUserEndpointSet.mErrorCode = Integer.parseInt(mErrorCode);
				mErrorCode = null;
				mTag = null;
			}
			else if ((SNC_ERROR_MESSAGE.equalsIgnoreCase(localName))
					|| (SNC_ERROR_MESSAGE.equalsIgnoreCase(qName))) {
				mTag = null;
			}
		}

		/**
		 * SAX may deliver one element's text in several chunks, so each value is built by
		 * appending chunks rather than by assigning them.
		 */
		@Override
		public void characters(char ch[], int start, int length) {
			if (mUserEndpointSet.mIsError == true) {
				if ((mTag != null) && (mTag.equalsIgnoreCase(SNC_ERROR_CODE))) {
					if (mErrorCode == null){
						mErrorCode = "";
					}
					mErrorCode = mErrorCode.concat(new String(ch, start, length));
				}
				else if ((mTag != null) && (mTag.equalsIgnoreCase(SNC_ERROR_MESSAGE))) {
					if (mUserEndpointSet.mErrorMessage == null){
						mUserEndpointSet.mErrorMessage = "";
					}
					mUserEndpointSet.mErrorMessage = mUserEndpointSet.mErrorMessage
							.concat(new String(ch, start, length));
				}
			}
		}
	}
}
