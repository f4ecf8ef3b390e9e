/*
 * Turns an update-profile XML reply into a one-element list holding an UpdateProfileResponse. The
 * inner ParseXml handler copies the success attribute of the sncUpdateProfileResponse element and
 * gathers error code and message text. Any exception while parsing, such as malformed XML or a
 * null reply, sets the error flag instead.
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

public class DeleteExchangeProfileParser implements XmlResponseParser {

	/**
	 * Shared by every call on this parser and returned in each result list.
	 */
	private UpdateProfileResponse mRsp;

	public DeleteExchangeProfileParser(){
		super();
		mRsp = new UpdateProfileResponse();
	}

	@Override
	public List<? extends SncResponse> parseXmlResponse(String xmlResponse) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser sp = spf.newSAXParser();
			InputStream is = new ByteArrayInputStream(xmlResponse.getBytes("UTF-8"));
			sp.parse(is, new ParseXml());
		} catch(Exception e) {
			mRsp.mIsError = true;
			Log.e("XmlResponseParser", "Parser error = " + mRsp.mIsError );
		}
		List<SncResponse> res = new ArrayList<SncResponse>();
		res.add(mRsp);

		return res;
	}

	class ParseXml extends DefaultHandler {
		private String mTag;
		private String mErrorCode;
		public void startElement(String uri, String localName, String qName,
				Attributes atts) {
			if ("ns2:sncUpdateProfileResponse".equalsIgnoreCase(localName) || "ns2:sncUpdateProfileResponse".equalsIgnoreCase(qName)) {
				mTag="ns2:sncUpdateProfileResponse";
				populateSncUpdateProfileRsp(atts);
			} else if ("error".equalsIgnoreCase(localName) || "error".equalsIgnoreCase(qName)) {
				mRsp.mIsError = true;
			} else if ("code".equalsIgnoreCase(localName) || "code".equalsIgnoreCase(qName)) {
				mTag="code";
			} else if ("message".equalsIgnoreCase(localName) || "message".equalsIgnoreCase(qName)) {
				mTag="message";
			}
		}

		public void characters(char[] ch, int start, int length) {
			// Code and message text are gathered whether or not an error element came first, and
			// are joined across SAX chunks.
			if(mTag != null && mTag.equalsIgnoreCase("code")) {
				if (mErrorCode == null)
					mErrorCode = "";
				mErrorCode = mErrorCode.concat(new String(ch, start, length));
			} else if(mTag != null && mTag.equalsIgnoreCase("message")) {
				if (mRsp.mErrorMessage == null)
					mRsp.mErrorMessage = "";
				mRsp.mErrorMessage = mRsp.mErrorMessage.concat(new String(ch, start, length));
			} 
		}

		public void endElement(String uri, String localName, String qName) {
			// Any closing element clears mTag, so text after a nested element closes is not
			// collected; an empty or non-numeric code makes parseInt throw, and the reply is
			// marked as an error.
			if(mTag != null && mTag.equalsIgnoreCase("code")) {
				mRsp.mErrorCode = Integer.parseInt(mErrorCode);
				mErrorCode = null;
			}
			mTag = null;
		}

		/**
		 * Only the success attribute is read, matched by local name and kept as text.
		 */
		private void populateSncUpdateProfileRsp(Attributes atts){
			int len = atts.getLength();
			for (int i = 0; i < len; i++) {
				String name = atts.getLocalName(i);
				if ("success".equalsIgnoreCase(name)) {
					mRsp.mSuccess = atts.getValue(i);
				} 
			}
		}

	}

}
