/*
 * Reads a sync-all response only for its error content. A SAX handler fills the shared mRes with
 * the error flag, the numeric code and the message, and parseXmlResponse returns it as the sole
 * element of a list. Other elements are ignored, and a parse or handler exception simply sets
 * mIsError.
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
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class parses SyncAll response from xml to SnC object.
 * 
 */
public class SyncAllParser implements XmlResponseParser {

    /**
     * One response object per parser instance; repeated calls reuse it, so message text from one
     * call is appended to by the next.
     */
    private final SyncResponse mRes = new SyncResponse();

    // Error response format:
    // <error>
    // <code>..</code>
    // <message>..</message>
    // </error>

    @Override
    public List<? extends SncResponse> parseXmlResponse(String response) {

        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            SAXParser sp = spf.newSAXParser();
            try {
                // External entities in a server response are never resolved.
                sp.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
                sp.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                Log.w("XmlResponseParser", "Could not disable external entities");
            }
            // Any exception here or in a callback, such as a non-numeric code, stops parsing and
            // shows up only through mIsError.
            InputStream is = new ByteArrayInputStream(response.getBytes("UTF-8"));
            sp.parse(is, new ParseXml());
        } catch (Exception e) {
            mRes.mIsError = true;
            Log.e("XmlResponseParser", "Parser error = " + mRes.mIsError);
        }

        List<SncResponse> resUnit = new ArrayList<SncResponse>();
        resUnit.add(mRes);

        return resUnit;
    }

    /**
     * Tracks which text-bearing tag is open and buffers the code text until its end tag.
     */
    class ParseXml extends DefaultHandler {
        private String mXmlTag = null;
        private String mError = null;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Names are matched against localName or qName ignoring case, so parsers that fill
            // only one of them are both handled.
            if (!"error".equalsIgnoreCase(localName)
                    && !"error".equalsIgnoreCase(qName)) {
                if (!"code".equalsIgnoreCase(localName)
                        && !"code".equalsIgnoreCase(qName)) {
                    if ("message".equalsIgnoreCase(localName)
                            || "message".equalsIgnoreCase(qName)) {
                        mXmlTag = "message";
                    }
                } else {
                    mXmlTag = "code";
                }
            } else {
                mRes.mIsError = true;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text is collected whether or not an error element was seen; chunks are appended, so
            // "50" then "3" gives "503".
            if (mXmlTag != null && mXmlTag.equalsIgnoreCase("code")) {
                if (mError == null) {
                    mError = "";
                }
                mError = mError.concat(new String(ch, start, length));
            } else if (mXmlTag != null
                    && mXmlTag.equalsIgnoreCase("message")) {
                if (mRes.mErrorMessage == null) {
                    mRes.mErrorMessage = "";
                }
                mRes.mErrorMessage = mRes.mErrorMessage.concat(new String(ch, start, length));
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // A code element with no text leaves mError null, and parseInt then throws, which
            // marks the response as an error.
            if (mXmlTag != null && mXmlTag.equalsIgnoreCase("code")) {
                mRes.mErrorCode = Integer.parseInt(mError);
                mError = null;
            }
            mXmlTag = null;
        }
    }
}
