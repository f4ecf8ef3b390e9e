/*
 * Turns a get-tags XML reply into a one-element list holding a TagList. The inner ParseXml handler
 * adds one TagInfo per sncTag element, taking its id, name and user endpoint id from attributes,
 * and gathers error code and message text. An error element or any parsing exception sets the
 * error flag.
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

public class GetTagsParser implements XmlResponseParser {
	
	/**
	 * Created once per parser, so repeated calls append to the same tag list.
	 */
	private TagList mTags;
	
	public GetTagsParser() {
		super();
		mTags = new TagList();
	}
	
	@Override
	public List<? extends SncResponse> parseXmlResponse(String xmlResponse) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
		    SAXParser sp = spf.newSAXParser();
		    InputStream is = new ByteArrayInputStream(xmlResponse.getBytes("UTF-8"));
		    sp.parse(is, new ParseXml());
		} catch(Exception e) {
		    mTags.mIsError = true;
		    Log.e("XmlResponseParser", "Parser error = " + mTags.mIsError );
		}

		List<SncResponse> res = new ArrayList<SncResponse>();
		res.add(mTags);

		return res;
	}

	
	class ParseXml extends DefaultHandler {

		private String mXmlTag = null;
		private String mError = null;
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			if ("sncTag".equalsIgnoreCase(localName) || "sncTag".equalsIgnoreCase(qName)) {
				// add tag
				TagInfo tag = new TagInfo();
				final int len = attributes.getLength();
				for (int i = 0; i < len; i++) {
					String name = attributes.getLocalName(i);
					// A parser that is not namespace-aware may report an empty local name, so the
					// qualified name is used instead.
					if (name == null || name.length() == 0) {
						name = attributes.getQName(i);
					}
					if ("tagId".equalsIgnoreCase(name)) {
						tag.mTagId = attributes.getValue(i);
					} else if ("tagName".equalsIgnoreCase(name)) {
						tag.mTagName = attributes.getValue(i);
					} else if ("userEndpointId".equalsIgnoreCase(name)) {
						tag.mUserEndpointId = attributes.getValue(i);
					}
				}
				// Each tag is added when its element opens; attributes it lacks stay at TagInfo's
				// defaults.
				mTags.mTagList.add(tag);
			} else if ("error".equalsIgnoreCase(localName) || "error".equalsIgnoreCase(qName)) {
				mTags.mIsError = true;
			} else if ("code".equalsIgnoreCase(localName) || "code".equalsIgnoreCase(qName)) {
				mXmlTag="code";
			} else if ("message".equalsIgnoreCase(localName) || "message".equalsIgnoreCase(qName)) {
				mXmlTag="message";
			}
		}

		public void characters(char[] ch, int start, int length) {
			// Text arrives in chunks and is joined; mXmlTag tells which field the current chunk
			// belongs to.
			if (mXmlTag != null && mXmlTag.equalsIgnoreCase("code")) {
				if (mError == null) {
					mError = "";
				}
				mError = mError.concat(new String(ch, start, length));
			} else if (mXmlTag != null && mXmlTag.equalsIgnoreCase("message")) {
				if (mTags.mErrorMessage == null) {
					mTags.mErrorMessage = "";
				}
				mTags.mErrorMessage = mTags.mErrorMessage.concat(new String(
						ch, start, length));
			}
		}

		public void endElement(String uri, String localName, String qName) {
			if (mXmlTag != null && mXmlTag.equalsIgnoreCase("code")) {
				// A missing or non-numeric code makes parseInt throw, ending the parse with the
				// error flag set; otherwise the joined text becomes the code, so "5" and "00" give
				// 500.
				mTags.mErrorCode = Integer.parseInt(mError);
				mError = null;
			}
			mXmlTag = null;
		}

	}

}
