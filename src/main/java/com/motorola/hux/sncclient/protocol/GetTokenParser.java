/*
 * Turns a get-token XML reply into a one-element list holding a TokenInfo. The inner ParseXml
 * handler records which text element it is inside and appends that element's text to the token,
 * expiry date, error code or error message. An error element sets the error flag, as does any
 * exception while parsing.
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

public class GetTokenParser implements XmlResponseParser {
	
	/**
	 * Filled by every parse on this parser and returned in each result list.
	 */
	private TokenInfo mTokenInfo;
	
	public GetTokenParser(){
		super();
		mTokenInfo = new TokenInfo();
	}

	@Override
	public List<? extends SncResponse> parseXmlResponse(String xmlResponse) {
		    SAXParserFactory spf = SAXParserFactory.newInstance();
            try {
                SAXParser sp = spf.newSAXParser();
                InputStream is = new ByteArrayInputStream(xmlResponse.getBytes("UTF-8"));
                sp.parse(is, new ParseXml());
            } catch(Exception e) {
                // Set here for a null reply, malformed XML or a failed code parse; fields filled
                // before the failure remain.
                mTokenInfo.mIsError = true;
                Log.e("XmlResponseParser", "Parser error = " + mTokenInfo.mIsError );
            }
            List<SncResponse> res = new ArrayList<SncResponse>();
            res.add(mTokenInfo);
            
	        return res;
	}
	
	class ParseXml extends DefaultHandler {
		private String mTag;
		private String mErrorCode;
		public void startElement(String uri, String localName, String qName,
				Attributes atts) {
			// Matched case-insensitively against local or qualified name; the element's own
			// attributes are ignored.
			if ("token".equalsIgnoreCase(localName) || "token".equalsIgnoreCase(qName)) {
				mTag="token";
			}  else if ("expiryDate".equalsIgnoreCase(localName) || "expiryDate".equalsIgnoreCase(qName)) {
				mTag="expiryDate";
			} else if ("error".equalsIgnoreCase(localName) || "error".equalsIgnoreCase(qName)) {
				mTokenInfo.mIsError = true;
			} else if ("code".equalsIgnoreCase(localName) || "code".equalsIgnoreCase(qName)) {
				mTag="code";
			} else if ("message".equalsIgnoreCase(localName) || "message".equalsIgnoreCase(qName)) {
				mTag="message";
			}
		}

		public void characters(char[] ch, int start, int length) {
			// Each field starts as null and grows by concatenation, since SAX may split one text
			// node; expiryDate is kept as raw text, not parsed.
			if(mTag != null && mTag.equalsIgnoreCase("token")) {
				if (mTokenInfo.mToken == null)
					mTokenInfo.mToken = "";
				mTokenInfo.mToken = mTokenInfo.mToken.concat(new String(ch, start, length));
			} else if(mTag != null && mTag.equalsIgnoreCase("expiryDate")) {
				if (mTokenInfo.mExpiryDate == null)
					mTokenInfo.mExpiryDate = "";
				mTokenInfo.mExpiryDate = mTokenInfo.mExpiryDate.concat(new String(ch, start, length));
			}  else if(mTag != null && mTag.equalsIgnoreCase("code")) {
				if (mErrorCode == null)
					mErrorCode = "";
				mErrorCode = mErrorCode.concat(new String(ch, start, length));
			} else if(mTag != null && mTag.equalsIgnoreCase("message")) {
				if (mTokenInfo.mErrorMessage == null)
					mTokenInfo.mErrorMessage = "";
				mTokenInfo.mErrorMessage = mTokenInfo.mErrorMessage.concat(new String(ch, start, length));
			}
		}

		public void endElement(String uri, String localName, String qName) {
			// mTag resets on every closing element, so text after a nested element closes is
			// dropped; an empty or non-numeric code makes parseInt throw and marks the reply as an
			// error.
			if(mTag != null && mTag.equalsIgnoreCase("code")) {
				mTokenInfo.mErrorCode = Integer.parseInt(mErrorCode);
				mErrorCode = null;
			}
			mTag = null;
		}

	}

}
