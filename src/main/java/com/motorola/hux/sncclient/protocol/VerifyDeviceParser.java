/*
 * Parses a device-verification response carrying two kinds of data into a MasterEndpointSet and a
 * UserEndpointSet: the providers available to the device and the user's own endpoints. A SAX
 * handler builds one MasterEndpoint per sncEndpoint element and one UserEndpoint per
 * sncUserEndpoint element, appending each when its end tag arrives. The mBeginMasterParsing flag
 * is on only inside availableEndpoint and decides which endpoint an sncService element belongs to.
 * An error element flags both sets, and the text of code and message elements is copied into both.
 * parseXmlResponse returns the master set first and the user set second.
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

public class VerifyDeviceParser implements XmlResponseParser {

	private static final String SNC_USER_END_POINTS = "sncUserEndpoints";
	private static final String SMALL_ICON_URI = "iconSmall";
	private static final String MEDIUM_ICON_URI = "iconMedium";
	private static final String LARGE_ICON_URI = "iconLarge";
	private static final String SNC_ERROR_MESSAGE = "message";
	private static final String SNC_ERROR_CODE = "code";
	private static final String SNC_ERROR = "error";
	private static final String END_POINT_ID = "endpointId";
	private static final String SERVICE_ID = "serviceId";
	private static final String SERVICE_NAME = "name";
	private static final String AVAILABLE_END_POINTS = "availableEndpoint";
	private static final String SNC_SERVICES = "sncServices";
	private static final String SNC_SERVICE = "sncService";
	private static final String SNC_USER_END_POINT = "sncUserEndpoint";
	private static final String SNC_DISPLAY_NAME = "displayName";
	private static final String SNC_ACCOUNT_NAME = "accountName";
	private static final String SNC_USER_NAME = "userName";
	private static final String SNC_PROVIDER_NAME = "name";
	private static final String SNC_TERMS = "sncTerms";
	private static final String SNC_TERMS_TEXT = "text";
	private static final String SNC_PROVIDER = "provider";
	private static final String MASTER_END_POINT_ID = "endpointId";
	private static final String SNC_END_POINT = "sncEndpoint";
	private static final String USER_END_POINT_ID = "userEndpointId";
	private static final String USER_END_POINT_PROVIDER = "provider";
	/**
	 * Both result sets are created once per parser instance and filled by the handler; reusing an
	 * instance adds to the same sets.
	 */
	private UserEndpointSet mUserEndPointSet;
	private MasterEndpointSet mMasterEndPointSet;

	public VerifyDeviceParser() {
		mMasterEndPointSet = new MasterEndpointSet();
		mUserEndPointSet = new UserEndpointSet();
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
			InputStream is = new ByteArrayInputStream(response.getBytes("UTF-8"));
			sp.parse(is, new ParseXml());
		} catch (Exception e) {
			// A failure marks both sets as errors, and each keeps whatever entries were added
			// before the exception.
			mMasterEndPointSet.mIsError = true;
			mUserEndPointSet.mIsError = true;
			Log.e(TAG, "ISP Details Parser error = " + mMasterEndPointSet.mIsError);
			Log.e(TAG, "User account details Parser error = " + mUserEndPointSet.mIsError);
		}
		// The order is fixed whether or not parsing succeeded: index 0 is the master set and index
		// 1 is the user set.
		List<SncResponse> list = new ArrayList<SncResponse>();
		list.add(mMasterEndPointSet);
		list.add(mUserEndPointSet);
		return list;
	}

	class ParseXml extends DefaultHandler {
		/**
		 * Handler state: the endpoint of each kind being built, whether parsing is inside
		 * availableEndpoint, and the error child and text being collected.
		 */
		private MasterEndpoint mMasterEndpoint;
		private UserEndpoint mUserEndpoint;
		private boolean mBeginMasterParsing = false;
		private String mTag;
		private String mErrorCode;
		private String mErrorMessage;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			// Elements are matched on either local or qualified name, ignoring case, so the match
			// does not depend on whether the parser reports namespaces.
			if ((AVAILABLE_END_POINTS.equalsIgnoreCase(localName))
					|| (AVAILABLE_END_POINTS.equalsIgnoreCase(qName))) {
				mBeginMasterParsing = true;
			} else if ((SNC_END_POINT.equalsIgnoreCase(localName))
					|| (SNC_END_POINT.equalsIgnoreCase(qName))) {
				populateProviderInfo(atts);
			} else if ((SNC_SERVICE.equalsIgnoreCase(localName))
					|| (SNC_SERVICE.equalsIgnoreCase(qName))) {
				populateServiceInfo(atts);
			} else if ((SNC_USER_END_POINT.equalsIgnoreCase(localName))
					|| (SNC_USER_END_POINT.equalsIgnoreCase(qName))) {
				populateUserEndPoint(atts);
			} else if ((SNC_ERROR.equalsIgnoreCase(localName))
					|| (SNC_ERROR.equalsIgnoreCase(qName))) {
				// Both flags are set here; characters() collects nothing until one of them is set.
				mMasterEndPointSet.mIsError = true;
				mUserEndPointSet.mIsError = true;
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
			if ((AVAILABLE_END_POINTS.equalsIgnoreCase(localName))
					|| (AVAILABLE_END_POINTS.equalsIgnoreCase(qName))) {
				mBeginMasterParsing = false;
			} else if ((SNC_END_POINT.equalsIgnoreCase(localName))
					|| (SNC_END_POINT.equalsIgnoreCase(qName))) {
				// The finished provider is appended after all its nested services have been added,
				// and the reference is then cleared.
				mMasterEndPointSet.mMasterEndPoints.add(mMasterEndpoint);
				mMasterEndpoint = null;
			} else if ((SNC_USER_END_POINT.equalsIgnoreCase(localName))
					|| (SNC_USER_END_POINT.equalsIgnoreCase(qName))) {
				mUserEndPointSet.mUserEndPoints.add(mUserEndpoint);
				mUserEndpoint = null;
			}

			// This check runs on every end tag, not only on code or message: whichever element
			// closes next while mTag is set commits the gathered text. A code body of 500 sets
			// mErrorCode to 500 in both sets. An empty or non-numeric body throws
			// NumberFormatException, which ends the parse and reaches the catch in
			// parseXmlResponse.
			if ((mTag != null) && (mTag.equalsIgnoreCase(SNC_ERROR_CODE))) {
				int errorCode = Integer.parseInt(mErrorCode);
				mMasterEndPointSet.mErrorCode = errorCode;
				mUserEndPointSet.mErrorCode = errorCode;
				mErrorCode = null;
				mTag = null;
			} else if ((mTag != null) && (mTag.equalsIgnoreCase(SNC_ERROR_MESSAGE))) {
				// If the message element had no text, mErrorMessage is still null, so both sets
				// get null.
				mMasterEndPointSet.mErrorMessage = mErrorMessage;
				mUserEndPointSet.mErrorMessage = mErrorMessage;
				mErrorMessage = null;
				mTag = null;
			}
		}

		/**
		 * Text can arrive in several chunks for one element, so each chunk is appended to the
		 * value being built.
		 */
		@Override
		public void characters(char ch[], int start, int length) {
			if ((mMasterEndPointSet.mIsError == true) || (mUserEndPointSet.mIsError == true)) {
				if ((mTag != null) && (mTag.equalsIgnoreCase(SNC_ERROR_CODE))) {
					if (mErrorCode == null){
						mErrorCode = "";
					}
					mErrorCode = mErrorCode.concat(new String(ch, start, length));
				} else if ((mTag != null) && (mTag.equalsIgnoreCase(SNC_ERROR_MESSAGE))) {
					if (mErrorMessage == null){
						mErrorMessage = "";
					}
					mErrorMessage = mErrorMessage.concat(new String(ch, start, length));
				}
			}
		}

		/**
		 * Starts a new provider for an sncEndpoint element, which stays current until that element
		 * ends. Attributes are matched by qualified name, ignoring case; unknown attributes are
		 * skipped, and absent ones leave the field at its default.
		 */
		private void populateProviderInfo(Attributes atts) {
			mMasterEndpoint = new MasterEndpoint();
			int length = atts.getLength();
			for (int i = 0; i < length; i++) {
				String attrName = atts.getQName(i);
				if (SNC_PROVIDER.equalsIgnoreCase(attrName)) {
					mMasterEndpoint.mProvider = atts.getValue(i);
				} else if (SNC_PROVIDER_NAME.equalsIgnoreCase(attrName)) {
					mMasterEndpoint.mProviderDisplayName = atts.getValue(i);
				} else if (MASTER_END_POINT_ID.equalsIgnoreCase(attrName)) {
					mMasterEndpoint.mProviderId = atts.getValue(i);
				} else if (SMALL_ICON_URI.equalsIgnoreCase(attrName)) {
					mMasterEndpoint.mSmallIconUri = atts.getValue(i);
				} else if (MEDIUM_ICON_URI.equalsIgnoreCase(attrName)) {
					mMasterEndpoint.mMediumIconUri = atts.getValue(i);
				} else if (LARGE_ICON_URI.equalsIgnoreCase(attrName)) {
					mMasterEndpoint.mLargeIconUri = atts.getValue(i);
				}
			}
		}

		/**
		 * Builds one service from its serviceId and name attributes. Inside availableEndpoint it
		 * is attached to the current provider, and otherwise to the current user endpoint, so the
		 * matching start element must already have been seen.
		 */
		private void populateServiceInfo(Attributes atts) {
			if (mBeginMasterParsing) {
				EndpointServices endPointservice = new EndpointServices();
				int length = atts.getLength();
				for (int i = 0; i < length; i++) {
					String attrName = atts.getLocalName(i);
					if (SERVICE_ID.equalsIgnoreCase(attrName)) {
						endPointservice.mServiceId = atts.getValue(i);
					} else if (SERVICE_NAME.equalsIgnoreCase(attrName)) {
						endPointservice.mServiceName = atts.getValue(i);
					}

				}
				mMasterEndpoint.mServiceInfo.add(endPointservice);
			} else {
				EndpointServices endPointservice = new EndpointServices();
				int length = atts.getLength();
				for (int i = 0; i < length; i++) {
					String attrName = atts.getLocalName(i);
					if (SERVICE_ID.equalsIgnoreCase(attrName)) {
						endPointservice.mServiceId = atts.getValue(i);
					} else if (SERVICE_NAME.equalsIgnoreCase(attrName)) {
						endPointservice.mServiceName = atts.getValue(i);
					}

				}
				mUserEndpoint.mServiceInfo.add(endPointservice);
			}
		}

		/**
		 * Starts a new user endpoint for an sncUserEndpoint element. userName fills mEmailAddress,
		 * while provider and endpointId fill the inherited provider fields; the object joins the
		 * user set when the element ends.
		 */
		private void populateUserEndPoint(Attributes atts) {
			mUserEndpoint = new UserEndpoint();
			int length = atts.getLength();

			for (int i = 0; i < length; i++) {
				String attrName = atts.getLocalName(i);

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
	}
}
