/*
 * Turns an XML profile response into a single ProfileData result. parseXmlResponse feeds the UTF-8
 * bytes of the string to a SAX parser with the inner ParseXml handler, then returns a list holding
 * only mProfileData. The handler works as a small state machine: startElement records in mTag
 * which leaf element is open, characters appends text into the matching ProfileData, ExchangeInfo
 * or error field, and endElement clears mTag and finishes any pending error code or exchange
 * record. Each sncExchangeInfo element yields a new ExchangeInfo that is added to mExchangeInfoSet
 * at its end tag, and that set is attached to the profile once parsing stops. Both result objects
 * belong to the parser instance and are never reset, so a second call on the same instance appends
 * to what the first left.
 */
package com.motorola.hux.sncclient.protocol;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each instance owns one ProfileData and one ExchangeInfoSet, which the inner handler writes
 * directly rather than returning values through its callbacks.
 */
public class GetProfileParser implements XmlResponseParser {
	private static final String SNC_ERROR = "error";
	/**
	 * These two names serve both to match element names in startElement and as the mTag values
	 * that characters and endElement test for.
	 */
	private static final String SNC_ERROR_CODE = "code";
	private static final String SNC_ERROR_MESSAGE = "message";
	/**
	 * Gathers one ExchangeInfo per sncExchangeInfo element, in document order; it is attached to
	 * mProfileData only after parsing ends.
	 */
	private ExchangeInfoSet mExchangeInfoSet = new ExchangeInfoSet();
	/**
	 * The single result handed back by parseXmlResponse; its mIsError is set either by an error
	 * element in the response or by any exception during parsing.
	 */
	private ProfileData mProfileData = new ProfileData();

	/**
	 * SAX callbacks for one parse; as a non-static inner class it writes straight into the
	 * enclosing parser's mProfileData and mExchangeInfoSet.
	 */
	class ParseXml extends DefaultHandler {

		/**
		 * Error code and message text are kept here while their elements are open; mErrorCode is
		 * turned into an int at the end tag.
		 */
		private String mErrorCode;
		private String mErrorMessage;
		/**
		 * Name of the leaf element whose text is being collected, or null between elements; set by
		 * startElement, read by characters, cleared by every endElement.
		 */
		private String mTag;
		private boolean mExchangeInfoOrder = false;
		private boolean mBeginSncProfileParsing = false;
		private boolean mBeginSncExchgInfoParsing = false;
		private boolean mBeginSncPushNotfcnParsing = false;
		private boolean mBeginSncSyncNotfcnParsing = false;
		private boolean mBeginUnifdEamil = false;
		
		/**
		 * The exchange record now being filled; replaced at each sncExchangeInfo start tag and
		 * null before the first one.
		 */
		ExchangeInfo mExchangeInfo = null;

		/** External entities are never loaded; they resolve to empty content. */
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// Returning a non-null source makes the parser read this empty string in place of
			// opening the entity's systemId.
			return new InputSource(new StringReader(""));
		}

		/**
		 * Every branch tests both localName and qName, case-insensitively: with the default,
		 * non-namespace-aware factory the name arrives in qName with localName empty, and with
		 * namespaces on it arrives in localName. For example, <FIRSTNAME> and <firstName> both set
		 * mTag to firstName. Leaf elements only set mTag; elements that carry attributes read them
		 * here, because attributes are only available at the start tag. An element name not listed
		 * leaves mTag unchanged.
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) {

			if ("sncProfile".equalsIgnoreCase(localName)
					|| "sncProfile".equalsIgnoreCase(qName)) {
				mBeginSncProfileParsing = true;
			} 
			else if ("firstName".equalsIgnoreCase(localName)
					|| "firstName".equalsIgnoreCase(qName)) {
				mTag = "firstName";
			} 
			else if ("lastName".equalsIgnoreCase(localName)
					|| "lastName".equalsIgnoreCase(qName)) {
				mTag = "lastName";
			} 
			else if ("eligibleForExchange".equalsIgnoreCase(localName)
					|| "eligibleForExchange".equalsIgnoreCase(qName)) {
				mTag = "eligibleForExchange";
			} 
			else if ("emailNotifyFlag".equalsIgnoreCase(localName)
					|| "emailNotifyFlag".equalsIgnoreCase(qName)) {
				mTag = "emailNotifyFlag";
			}  
			else if ("sncExchangeInfo".equalsIgnoreCase(localName)
					|| "sncExchangeInfo".equalsIgnoreCase(qName)) {
				mBeginSncExchgInfoParsing = true;
				// Starts a new exchange record; the exchange leaf elements below write into it
				// until the matching end tag adds it to the set.
				populateSncExchangeInfo(atts);
			}
			else if ("exchangeABSyncFlag".equalsIgnoreCase(localName)
					|| "exchangeABSyncFlag".equalsIgnoreCase(qName)) {
				mTag = "exchangeABSyncFlag";
			}
			else if ("exchangeCalSyncFlag".equalsIgnoreCase(localName)
					|| "exchangeCalSyncFlag".equalsIgnoreCase(qName)) {
				mTag = "exchangeCalSyncFlag";
			}
			else if ("exchangeDaysToSync".equalsIgnoreCase(localName)
					|| "exchangeDaysToSync".equalsIgnoreCase(qName)) {
				mTag = "exchangeDaysToSync";
			}
			else if ("exchangeDomain".equalsIgnoreCase(localName)
					|| "exchangeDomain".equalsIgnoreCase(qName)) {
				mTag = "exchangeDomain";
			}
			else if ("exchangeEmail".equalsIgnoreCase(localName)
					|| "exchangeEmail".equalsIgnoreCase(qName)) {
				mTag = "exchangeEmail";
			}
			else if ("exchangeFetchFreq".equalsIgnoreCase(localName)
					|| "exchangeFetchFreq".equalsIgnoreCase(qName)) {
				mTag = "exchangeFetchFreq";
			}
			else if ("exchangeMailSyncFlag".equalsIgnoreCase(localName)
					|| "exchangeMailSyncFlag".equalsIgnoreCase(qName)) {
				mTag = "exchangeMailSyncFlag";
			}
			else if ("exchangeNickName".equalsIgnoreCase(localName)
					|| "exchangeNickName".equalsIgnoreCase(qName)) {
				mTag = "exchangeNickName";
			}
			else if ("exchangeSecureFlag".equalsIgnoreCase(localName)
					|| "exchangeSecureFlag".equalsIgnoreCase(qName)) {
				mTag = "exchangeSecureFlag";
			}
			else if ("exchangeServer".equalsIgnoreCase(localName)
					|| "exchangeServer".equalsIgnoreCase(qName)) {
				mTag = "exchangeServer";
			}
			else if ("exchangeUser".equalsIgnoreCase(localName)
					|| "exchangeUser".equalsIgnoreCase(qName)) {
				mTag = "exchangeUser";
			}
			else if ("exchangeVerifyCertFlag".equalsIgnoreCase(localName)
					|| "exchangeVerifyCertFlag".equalsIgnoreCase(qName)) {
				mTag = "exchangeVerifyCertFlag";
			}
			else if ("exchangeMailSize".equalsIgnoreCase(localName)
					|| "exchangeMailSize".equalsIgnoreCase(qName)) {
				mTag = "exchangeMailSize";
			}
			else if ("exchangeMessageFormat".equalsIgnoreCase(localName)
					|| "exchangeMessageFormat".equalsIgnoreCase(qName)) {
				mTag = "exchangeMessageFormat";
			}
			else if ("exchangeUpdateSchedule".equalsIgnoreCase(localName)
					|| "exchangeUpdateSchedule".equalsIgnoreCase(qName)) {
				mTag = "exchangeUpdateSchedule";
			}
			else if ("exchangeDownloadPastEmail".equalsIgnoreCase(localName)
					|| "exchangeDownloadPastEmail".equalsIgnoreCase(qName)) {
				mTag = "exchangeDownloadPastEmail";
			}
			else if ("exchangeIncludeFileAttachment".equalsIgnoreCase(localName)
					|| "exchangeIncludeFileAttachment".equalsIgnoreCase(qName)) {
				mTag = "exchangeIncludeFileAttachment";
			}
			else if ("sncPushNotification".equalsIgnoreCase(localName)
					|| "sncPushNotification".equalsIgnoreCase(qName)) {
				mBeginSncPushNotfcnParsing = true;
				// startDate and endDate come from attributes, not text, so they are copied at the
				// start tag.
				populateSncPushNotfcn(atts);
			}
			else if ("sncSyncNotification".equalsIgnoreCase(localName)
					|| "sncSyncNotification".equalsIgnoreCase(qName)) {
				mBeginSncSyncNotfcnParsing = true;
				// startTime and endTime are likewise attributes, read here rather than in
				// characters.
				populateSncSyncNotfcn(atts);
			}
			else if ("unifiedEmailSettings".equalsIgnoreCase(localName)
					|| "unifiedEmailSettings".equalsIgnoreCase(qName)) {
				// This only marks the element as current; the matching case in characters keeps
				// none of its text.
				mTag = "unifiedEmailSettings";
			}
			else if ("mailSizeLimit".equalsIgnoreCase(localName)
					|| "mailSizeLimit".equalsIgnoreCase(qName)) {
				mTag = "mailSizeLimit";
			}
			else if ("pushMailDays".equalsIgnoreCase(localName)
					|| "pushMailDays".equalsIgnoreCase(qName)) {
				mTag = "pushMailDays";
			}
			else if ("pushMailPeakTimeStart".equalsIgnoreCase(localName)
					|| "pushMailPeakTimeStart".equalsIgnoreCase(qName)) {
				mTag = "pushMailPeakTimeStart";
			}
			else if ("pushMailPeakTimeEnd".equalsIgnoreCase(localName)
					|| "pushMailPeakTimeEnd".equalsIgnoreCase(qName)) {
				mTag = "pushMailPeakTimeEnd";
			}
			else if ("pushMailFreqPeakTime".equalsIgnoreCase(localName)
					|| "pushMailFreqPeakTime".equalsIgnoreCase(qName)) {
				mTag = "pushMailFreqPeakTime";
			}
			else if ("pushMailFreqOffPeakTime".equalsIgnoreCase(localName)
					|| "pushMailFreqOffPeakTime".equalsIgnoreCase(qName)) {
				mTag = "pushMailFreqOffPeakTime";
			}
			else if ("autoDownloadMessage".equalsIgnoreCase(localName)
					|| "autoDownloadMessage".equalsIgnoreCase(qName)) {
				mTag = "autoDownloadMessage";
			}
			else if ("downloadPastMail".equalsIgnoreCase(localName)
					|| "downloadPastMail".equalsIgnoreCase(qName)) {
				mTag = "downloadPastMail";
			}
			else if ("syncHistory".equalsIgnoreCase(localName)
					|| "syncHistory".equalsIgnoreCase(qName)) {
				mTag = "syncHistory";
			}
			else if ("downloadNextPageWhenScrolling".equalsIgnoreCase(localName)
					|| "downloadNextPageWhenScrolling".equalsIgnoreCase(qName)) {
				mTag = "downloadNextPageWhenScrolling";
			}
			else if ("includeFileAttachmentOnDownload".equalsIgnoreCase(localName)
					|| "includeFileAttachmentOnDownload".equalsIgnoreCase(qName)) {
				mTag = "includeFileAttachmentOnDownload";
			}
			else if ("fontSize".equalsIgnoreCase(localName)
					|| "fontSize".equalsIgnoreCase(qName)) {
				mTag = "fontSize";
			}
			else if ("attachmentCache".equalsIgnoreCase(localName)
					|| "attachmentCache".equalsIgnoreCase(qName)) {
				mTag = "attachmentCache";
			}
			else if ("refreshOnOpen".equalsIgnoreCase(localName)
					|| "refreshOnOpen".equalsIgnoreCase(qName)) {
				mTag = "refreshOnOpen";
			}
			else if ("askBeforeDeleting".equalsIgnoreCase(localName)
					|| "askBeforeDeleting".equalsIgnoreCase(qName)) {
				mTag = "askBeforeDeleting";
			}
			else if ("setAsDefaultAccount".equalsIgnoreCase(localName)
					|| "setAsDefaultAccount".equalsIgnoreCase(qName)) {
				mTag = "setAsDefaultAccount";
			}
			else if ("error".equalsIgnoreCase(localName)
					|| "error".equalsIgnoreCase(qName)) {
				// An error element marks the result as failed even though the XML itself parsed;
				// its code and message children supply the details.
				mProfileData.mIsError = true;
			}
			else if (SNC_ERROR_CODE.equalsIgnoreCase(localName)
					|| SNC_ERROR_CODE.equalsIgnoreCase(qName)) {
				// Code text goes to mErrorCode, not to mProfileData, because endElement must
				// convert it to an int first.
				mTag = SNC_ERROR_CODE;				
			}
			else if (SNC_ERROR_MESSAGE.equalsIgnoreCase(localName)
					|| SNC_ERROR_MESSAGE.equalsIgnoreCase(qName)) {
				mTag = SNC_ERROR_MESSAGE;
			}
			
		}
		
		/**
		 * Creates a fresh ExchangeInfo for this element and copies its order attribute, if
		 * present; all other attributes are ignored. For order="2" the record's order is the
		 * string "2", and without the attribute it keeps whatever ExchangeInfo starts with.
		 */
		private void populateSncExchangeInfo(Attributes atts) {
			int attsLength = atts.getLength();
			
			mExchangeInfo = new ExchangeInfo();

			for (int index = 0; index < attsLength; index++) {
				// A non-namespace-aware parser reports attribute names in qName with an empty
				// local name, so qName is used in that case.
				String localName = "".equals(atts.getLocalName(index)) ? atts.getQName(index) : atts.getLocalName(index);
				if ("order".equalsIgnoreCase(localName)) {
					mExchangeInfo.order = atts.getValue(index);
					mExchangeInfoOrder = true;
				}
			}
		}
		
		/**
		 * Copies the startDate and endDate attributes into mProfileData; names compare
		 * case-insensitively and an absent attribute leaves its field as it was.
		 */
		private void populateSncPushNotfcn(Attributes atts) {
			int attsLength = atts.getLength();
			
			for (int index = 0; index < attsLength; index++) {
				String localName = "".equals(atts.getLocalName(index)) ? atts.getQName(index) : atts.getLocalName(index);
				if ("startDate".equalsIgnoreCase(localName)) {
					mProfileData.mSncPushNotfnStartDate = atts.getValue(index);
				} else if ("endDate".equalsIgnoreCase(localName)) {
					mProfileData.mSncPushNotfnEndDate = atts.getValue(index);
				}
			}
		}
		
		/**
		 * Same pattern as populateSncPushNotfcn, for the startTime and endTime attributes.
		 */
		private void populateSncSyncNotfcn(Attributes atts) {
			int attsLength = atts.getLength();
			
			for (int index = 0; index < attsLength; index++) {
				String localName = "".equals(atts.getLocalName(index)) ? atts.getQName(index) : atts.getLocalName(index);
				if ("startTime".equalsIgnoreCase(localName)) {
					mProfileData.mSncSyncNotfnStartTime = atts.getValue(index);
				} else if ("endTime".equalsIgnoreCase(localName)) {
					mProfileData.mSncSyncNotfnEndTime = atts.getValue(index);
				}
			}
		}


		/**
		 * SAX may deliver one element's text across several calls, so every branch appends instead
		 * of assigning, starting from an empty string while the field is still null. For example,
		 * chunks "Jo" then "hn" give firstName "John". Text arriving while mTag is null, that is
		 * outside any recognised leaf, is dropped. Branches are tried in order and compared
		 * case-insensitively with the name stored by startElement.
		 */
		@Override
		public void characters(char[] ch, int start, int length) {
			if (null != mTag) {
				if (mTag.equalsIgnoreCase("firstName")) {
					if (mProfileData.mFirstName == null) {
						// An element with no text never reaches here and leaves its field null,
						// while any text, even whitespace, makes it non-null.
						mProfileData.mFirstName = "";
					}
					mProfileData.mFirstName = mProfileData.mFirstName.concat(new String(ch, start, length));
				}

				else if (mTag.equalsIgnoreCase("lastName")) {
					if (mProfileData.mLastName == null) {
						mProfileData.mLastName = "";
					}
					mProfileData.mLastName = mProfileData.mLastName.concat(new String(ch, start, length));
				}

				else if (mTag.equalsIgnoreCase("eligibleForExchange")) {
					if (mProfileData.mEligibleForExchng == null) {
						mProfileData.mEligibleForExchng = "";
					}
					mProfileData.mEligibleForExchng = mProfileData.mEligibleForExchng.concat(new String(ch, start,
							length));
				}

				else if (mTag.equalsIgnoreCase("emailNotifyFlag")) {
					if (mProfileData.emailNotifyFlag == null) {
						mProfileData.emailNotifyFlag = "";
					}
					mProfileData.emailNotifyFlag = mProfileData.emailNotifyFlag.concat(new String(ch, start,
							length));
				}
				else if (mTag.equalsIgnoreCase("exchangeABSyncFlag")) {
					// The exchange branches write into mExchangeInfo, which exists only after an
					// sncExchangeInfo start tag; an exchange element before that throws
					// NullPointerException, which ends the parse and is caught in
					// parseXmlResponse, setting mIsError.
					if (mExchangeInfo.exchangeABSyncFlag == null) {
							mExchangeInfo.exchangeABSyncFlag = "";
						}
						mExchangeInfo.exchangeABSyncFlag = mExchangeInfo.exchangeABSyncFlag.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("exchangeCalSyncFlag")) {
					if (mExchangeInfo.exchangeCalSyncFlag == null) {
						mExchangeInfo.exchangeCalSyncFlag = "";
					}
					mExchangeInfo.exchangeCalSyncFlag = mExchangeInfo.exchangeCalSyncFlag.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("exchangeDaysToSync")) {
					if (mExchangeInfo.exchangeDaysToSync == null) {
						mExchangeInfo.exchangeDaysToSync = "";
					}
					mExchangeInfo.exchangeDaysToSync = mExchangeInfo.exchangeDaysToSync.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("exchangeDomain")) {
					if (mExchangeInfo.exchangeDomain == null) {
						mExchangeInfo.exchangeDomain = "";
					}
					mExchangeInfo.exchangeDomain = mExchangeInfo.exchangeDomain.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("exchangeEmail")) {
					if (mExchangeInfo.exchangeEmail == null) {
						mExchangeInfo.exchangeEmail = "";
					}
					mExchangeInfo.exchangeEmail = mExchangeInfo.exchangeEmail.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("exchangeFetchFreq")) {
					if (mExchangeInfo.exchangeFetchFreq == null) {
						mExchangeInfo.exchangeFetchFreq = "";
					}
					mExchangeInfo.exchangeFetchFreq = mExchangeInfo.exchangeFetchFreq.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("exchangeMailSyncFlag")) {
					if (mExchangeInfo.exchangeMailSyncFlag == null) {
						mExchangeInfo.exchangeMailSyncFlag = "";
					}
					mExchangeInfo.exchangeMailSyncFlag = mExchangeInfo.exchangeMailSyncFlag.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("exchangeNickName")) {
					if (mExchangeInfo.exchangeNickName == null) {
						mExchangeInfo.exchangeNickName = "";
					}
					mExchangeInfo.exchangeNickName = mExchangeInfo.exchangeNickName.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("exchangeSecureFlag")) {
					if (mExchangeInfo.exchangeSecureFlag == null) {
						mExchangeInfo.exchangeSecureFlag = "";
					}
					mExchangeInfo.exchangeSecureFlag = mExchangeInfo.exchangeSecureFlag.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("exchangeServer")) {
					if (mExchangeInfo.exchangeServer == null) {
						mExchangeInfo.exchangeServer = "";
					}
					mExchangeInfo.exchangeServer = mExchangeInfo.exchangeServer.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("exchangeUser")) {
					if (mExchangeInfo.exchangeUser == null) {
						mExchangeInfo.exchangeUser = "";
					}
					mExchangeInfo.exchangeUser = mExchangeInfo.exchangeUser.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("exchangeVerifyCertFlag")) {
					if (mExchangeInfo.exchangeVerifyCertFlag == null) {
						mExchangeInfo.exchangeVerifyCertFlag = "";
					}
					mExchangeInfo.exchangeVerifyCertFlag = mExchangeInfo.exchangeVerifyCertFlag.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("exchangeMailSize")) {
					if (mExchangeInfo.exchangeMailSize == null) {
						mExchangeInfo.exchangeMailSize = "";
					}
					mExchangeInfo.exchangeMailSize = mExchangeInfo.exchangeMailSize.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("exchangeMessageFormat")) {
					if (mExchangeInfo.exchangeMessageFormat == null) {
						mExchangeInfo.exchangeMessageFormat = "";
					}
					mExchangeInfo.exchangeMessageFormat = mExchangeInfo.exchangeMessageFormat.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("exchangeUpdateSchedule")) {
					if (mExchangeInfo.exchangeUpdateSchedule == null) {
						mExchangeInfo.exchangeUpdateSchedule = "";
					}
					mExchangeInfo.exchangeUpdateSchedule = mExchangeInfo.exchangeUpdateSchedule.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("exchangeDownloadPastEmail")) {
					if (mExchangeInfo.exchangeDownloadPastEmail == null) {
						mExchangeInfo.exchangeDownloadPastEmail = "";
					}
					mExchangeInfo.exchangeDownloadPastEmail = mExchangeInfo.exchangeDownloadPastEmail.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("exchangeIncludeFileAttachment")) {
					if (mExchangeInfo.exchangeIncludeFileAttachment == null) {
						mExchangeInfo.exchangeIncludeFileAttachment = "";
					}
					mExchangeInfo.exchangeIncludeFileAttachment = mExchangeInfo.exchangeIncludeFileAttachment.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("unifiedEmailSettings")) {
					// Only sets the field to an empty string and keeps none of the text, so
					// afterwards it is null if no text arrived while this tag was current and
					// empty otherwise.
					if (mProfileData.unifiedEmailSettings == null) {
						mProfileData.unifiedEmailSettings = "";
					}
				}
				else if (mTag.equalsIgnoreCase("mailSizeLimit")) {
					// From here on each branch again concatenates text into the same-named
					// mProfileData field.
					if (mProfileData.mailSizeLimit == null) {
						mProfileData.mailSizeLimit = "";
					}
					mProfileData.mailSizeLimit = mProfileData.mailSizeLimit.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("pushMailDays")) {
					if (mProfileData.pushMailDays == null) {
						mProfileData.pushMailDays = "";
					}
					mProfileData.pushMailDays = mProfileData.pushMailDays.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("pushMailPeakTimeStart")) {
					if (mProfileData.pushMailPeakTimeStart == null) {
						mProfileData.pushMailPeakTimeStart = "";
					}
					mProfileData.pushMailPeakTimeStart = mProfileData.pushMailPeakTimeStart.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("pushMailPeakTimeEnd")) {
					if (mProfileData.pushMailPeakTimeEnd == null) {
						mProfileData.pushMailPeakTimeEnd = "";
					}
					mProfileData.pushMailPeakTimeEnd = mProfileData.pushMailPeakTimeEnd.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("pushMailFreqPeakTime")) {
					if (mProfileData.pushMailFreqPeakTime == null) {
						mProfileData.pushMailFreqPeakTime = "";
					}
					mProfileData.pushMailFreqPeakTime = mProfileData.pushMailFreqPeakTime.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("pushMailFreqOffPeakTime")) {
					if (mProfileData.pushMailFreqOffPeakTime == null) {
						mProfileData.pushMailFreqOffPeakTime = "";
					}
					mProfileData.pushMailFreqOffPeakTime = mProfileData.pushMailFreqOffPeakTime.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("autoDownloadMessage")) {
					if (mProfileData.autoDownloadMessage == null) {
						mProfileData.autoDownloadMessage = "";
					}
					mProfileData.autoDownloadMessage = mProfileData.autoDownloadMessage.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("downloadPastMail")) {
					if (mProfileData.downloadPastMail == null) {
						mProfileData.downloadPastMail = "";
					}
					mProfileData.downloadPastMail = mProfileData.downloadPastMail.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("syncHistory")) {
					if (mProfileData.syncHistory == null) {
						mProfileData.syncHistory = "";
					}
					mProfileData.syncHistory = mProfileData.syncHistory.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("downloadNextPageWhenScrolling")) {
					if (mProfileData.downloadNextPageWhenScrolling == null) {
						mProfileData.downloadNextPageWhenScrolling = "";
					}
					mProfileData.downloadNextPageWhenScrolling = mProfileData.downloadNextPageWhenScrolling.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("includeFileAttachmentOnDownload")) {
					if (mProfileData.includeFileAttachmentOnDownload == null) {
						mProfileData.includeFileAttachmentOnDownload = "";
					}
					mProfileData.includeFileAttachmentOnDownload = mProfileData.includeFileAttachmentOnDownload.concat(new String(ch, start, length));
				}
				
				else if (mTag.equalsIgnoreCase("fontSize")) {
					if (mProfileData.fontSize == null) {
						mProfileData.fontSize = "";
					}
					mProfileData.fontSize = mProfileData.fontSize.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("attachmentCache")) {
					if (mProfileData.attachmentCache == null) {
						mProfileData.attachmentCache = "";
					}
					mProfileData.attachmentCache = mProfileData.attachmentCache.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("refreshOnOpen")) {
					if (mProfileData.refreshOnOpen == null) {
						mProfileData.refreshOnOpen = "";
					}
					mProfileData.refreshOnOpen = mProfileData.refreshOnOpen.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("askBeforeDeleting")) {
					if (mProfileData.askBeforeDeleting == null) {
						mProfileData.askBeforeDeleting = "";
					}
					mProfileData.askBeforeDeleting = mProfileData.askBeforeDeleting.concat(new String(ch, start, length));
				}
				else if (mTag.equalsIgnoreCase("setAsDefaultAccount")) {
					if (mProfileData.setAsDefaultAccount == null) {
						mProfileData.setAsDefaultAccount = "";
					}
					mProfileData.setAsDefaultAccount = mProfileData.setAsDefaultAccount.concat(new String(ch, start, length));
				}
				else if (null != mTag && mTag.equalsIgnoreCase(SNC_ERROR_CODE)) {
					if (mErrorCode == null) {
						mErrorCode = "";
					}
					mErrorCode = mErrorCode.concat(new String(ch, start, length));
				} else if (null != mTag && mTag.equalsIgnoreCase(SNC_ERROR_MESSAGE)) {
					if (mErrorMessage == null) {
						mErrorMessage = "";
					}
					mErrorMessage = mErrorMessage.concat(new String(ch, start, length));
				}
			}
		}

		/**
		 * Closes containers, finishes error values, then clears mTag whatever the element was.
		 * Closing sncExchangeInfo appends the current record to mExchangeInfoSet, so each such
		 * element adds one entry, in document order; mExchangeInfo keeps pointing at the added
		 * record until the next start tag replaces it.
		 */
		@Override
		public void endElement(String namespaceURI, String localName,
				String qName) {
			if ("sncProfile".equalsIgnoreCase(localName)
					|| "sncProfile".equalsIgnoreCase(qName)) {
				mBeginSncProfileParsing = false;
			} else if ("sncExchangeInfo".equalsIgnoreCase(localName)
					|| "sncExchangeInfo".equalsIgnoreCase(qName)) {
				mBeginSncExchgInfoParsing = false;
				mExchangeInfoSet.mExchangeInfos.add(mExchangeInfo);
			}
			else if ("sncPushNotification".equalsIgnoreCase(localName)
					|| "sncPushNotification".equalsIgnoreCase(qName)) {
				mBeginSncPushNotfcnParsing = false;
			}

			// When the closing element is code, mTag still holds code from its start tag, so the
			// collected text is converted here.
			if (null != mTag && mTag.equalsIgnoreCase(SNC_ERROR_CODE)) {
				// parseInt takes the text exactly as collected: <code>401</code> gives 401, but an
				// empty element (mErrorCode still null) or padded text such as " 401 " throws
				// NumberFormatException, which ends the parse and makes parseXmlResponse set
				// mIsError.
				int errorCode = Integer.parseInt(mErrorCode);
				mProfileData.mErrorCode = errorCode;
				// Resetting the buffer lets a later code element start from empty instead of
				// appending to this one's text.
				mErrorCode = null;
				mTag = null;
			} else if (null != mTag && mTag.equalsIgnoreCase(SNC_ERROR_MESSAGE)) {
				// The message is stored as collected, so an empty message element leaves
				// mErrorMessage null.
				mProfileData.mErrorMessage = mErrorMessage;
				mErrorMessage = null;
				mTag = null;
			}
			// Clearing mTag on every end tag, not only leaf ones, keeps text after a closed
			// element, such as indentation, from being appended to it.
			mTag = null;
		}
	}

	/**
	 * Always returns a one-element list holding mProfileData, even when parsing fails part way.
	 * Values read before the failure stay in it, and every failure sets mIsError.
	 */
	@Override
	public List<? extends SncResponse> parseXmlResponse(String response) {
		// A new factory per call with default settings, which are not namespace aware and not
		// validating; that is why the handler checks qName as well as localName.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser sp = spf.newSAXParser();

			// A null response throws NullPointerException here, which reaches the last catch;
			// UnsupportedEncodingException from getBytes is an IOException and reaches that catch.
			InputStream is = new ByteArrayInputStream(response.getBytes("UTF-8"));

			// A fresh handler per call, but it writes into this parser's fields; an exception
			// thrown from a callback stops parsing at that point, keeping whatever was already
			// stored.
			sp.parse(is, new ParseXml());
		} catch (SAXException se) {
			// Malformed XML arrives here; mIsError is the only sign to callers that parsing
			// failed, since the list is returned either way.
			mProfileData.mIsError = true;
			Log.e("XmlResponseParser", "SAXParseException:  .toString() "
					+ se.toString());
			Log.e("XmlResponseParser",
					"SAXParseException: getMsg() " + se.getMessage());
			Log.e("XmlResponseParser", "SAXParseException: printStackTrace()");
			se.printStackTrace();

		} catch (ParserConfigurationException pce) {
			// Raised only by newSAXParser, before any input is read, so mProfileData gains no new
			// values from this response.
			mProfileData.mIsError = true;
			Log.e("XmlResponseParser",
					"ParserConfigurationException:  .toString() "
							+ pce.toString());
			Log.e("XmlResponseParser",
					"ParserConfigurationException: getMsg() "
							+ pce.getMessage());
			Log.e("XmlResponseParser",
					"ParserConfigurationException: printStackTrace()");
			pce.printStackTrace();

		} catch (IOException ie) {
			mProfileData.mIsError = true;
			Log.e("XmlResponseParser", "IOException:  .toString() "
					+ ie.toString());
			Log.e("XmlResponseParser", "IOException: getMsg() "
					+ ie.getMessage());
			Log.e("XmlResponseParser", "IOException: printStackTrace()");
			ie.printStackTrace();

		} catch (Exception e) {
			// Catches any remaining exception, including runtime exceptions from the handler
			// callbacks such as NumberFormatException for a bad error code.
			mProfileData.mIsError = true;
			Log.e("XmlResponseParser", "Parser error = "
					+ mProfileData.mIsError);
			Log.e("XmlResponseParser", "Exception:  .toString() "
					+ e.toString());
			Log.e("XmlResponseParser", "Exception: getMsg() " + e.getMessage());
			Log.e("XmlResponseParser", "Exception: printStackTrace()");
			e.printStackTrace();
		}

		List<SncResponse> mRespList = new ArrayList<SncResponse>();
		// The set is attached only after parsing, so mProfileData carries every exchange record
		// whose end tag was reached before any failure; a record still open at that point is not
		// in the set.
		mProfileData.mExchangeInfoSet = mExchangeInfoSet;
		mRespList.add(mProfileData);
		// The list holds the parser's own mProfileData object, so a later call on this instance
		// changes the result already returned.
		return mRespList;
	}
}
