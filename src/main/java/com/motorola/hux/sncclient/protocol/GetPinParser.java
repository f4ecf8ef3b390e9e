/*
 * Turns a get-PIN XML reply into a one-element list holding a PinInfo. The inner ParseXml handler
 * marks which text element it is inside and appends that element's text to the encrypted PIN,
 * error code or error message. An error element sets the error flag, as does any exception while
 * parsing.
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

public class GetPinParser implements XmlResponseParser {

	/**
	 * One PinInfo per parser; each call fills and returns this same object.
	 */
	private PinInfo mGetPinResponse;

	public GetPinParser(){
		super();
		mGetPinResponse = new PinInfo();
	}

	@Override
	public List<? extends SncResponse> parseXmlResponse(String xmlResponse) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser sp = spf.newSAXParser();
			InputStream is = new ByteArrayInputStream(xmlResponse.getBytes("UTF-8"));
			sp.parse(is, new ParseXml());
		} catch(Exception e) {
			mGetPinResponse.mIsError = true;
			Log.e("XmlResponseParser", "Parser error = " + mGetPinResponse.mIsError );
		}
		List<SncResponse> res = new ArrayList<SncResponse>();
		res.add(mGetPinResponse);

		return res;
	}

	class ParseXml extends DefaultHandler {
		private String mTag;
		private String mErrorCode;
		public void startElement(String uri, String localName, String qName,
				Attributes atts) {
			if ("error".equalsIgnoreCase(localName) || "error".equalsIgnoreCase(qName)) {
				mGetPinResponse.mIsError = true;
			} else if ("code".equalsIgnoreCase(localName) || "code".equalsIgnoreCase(qName)) {
				mTag="code";
			} else if ("message".equalsIgnoreCase(localName) || "message".equalsIgnoreCase(qName)) {
				mTag="message";
			} else if ("encryptedPin".equalsIgnoreCase(localName) || "encryptedPin".equalsIgnoreCase(qName)) {
				mTag="encryptedPin";
			}
		}


		public void characters(char[] ch, int start, int length) {
			if(mTag != null && mTag.equalsIgnoreCase("code")) {
				if (mErrorCode == null)
					mErrorCode = "";
				mErrorCode = mErrorCode.concat(new String(ch, start, length));
			} else if(mTag != null && mTag.equalsIgnoreCase("message")) {
				if (mGetPinResponse.mErrorMessage == null)
					mGetPinResponse.mErrorMessage = "";
				mGetPinResponse.mErrorMessage = mGetPinResponse.mErrorMessage.concat(new String(ch, start, length));
			} else if (mTag != null && mTag.equalsIgnoreCase("encryptedPin")) {
				// SAX can split one element's text across calls, so the PIN is joined chunk by
				// chunk rather than replaced.
				String pin = new String (ch, start, length);
				if (mGetPinResponse.mPin == null)
					mGetPinResponse.mPin = "";
				mGetPinResponse.mPin = mGetPinResponse.mPin.concat(pin);
			}
		}

		public void endElement(String uri, String localName, String qName) {
			// mTag is cleared on every closing element; a code element with no text leaves
			// mErrorCode null and parseInt throws, which marks the reply as an error. Text "12"
			// then "3" parses to 123.
			if(mTag != null && mTag.equalsIgnoreCase("code")) {
				mGetPinResponse.mErrorCode = Integer.parseInt(mErrorCode);
				mErrorCode = null;
			}
			mTag = null;
		}

	}

}
