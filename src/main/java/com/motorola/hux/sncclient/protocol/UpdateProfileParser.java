/*
 * Turns an update-profile XML response into one UpdateProfileResponse, returned as the only
 * element of a list. The SAX handler copies the success attribute of the root response element
 * into mSuccess and, for an error, records the flag, the numeric code and the message text. A
 * parse or handler exception sets mIsError instead, and whatever was filled before it stays.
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
 * Parses XML response for UpdateProfile.
 *
 */
public class UpdateProfileParser implements XmlResponseParser {

    /**
     * Created once in the constructor and reused by every call on this parser instance.
     */
    private UpdateProfileResponse mRsp;

    /**
     * Constructor of the class.
     */
    public UpdateProfileParser() {
        mRsp = new UpdateProfileResponse();
    }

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
            // Exceptions here or in the handler, including a non-numeric code, are caught below
            // and only set the error flag.
            InputStream is = new ByteArrayInputStream(response.getBytes("UTF-8"));
            sp.parse(is, new ParseXml());

        } catch (Exception e) {
            mRsp.mIsError = true;
            Log.e("XmlResponseParser", "Parser error = " + mRsp.mIsError);
        }

        List<SncResponse> resUnit = new ArrayList<SncResponse>();
        resUnit.add(mRsp);

        return resUnit;
    }

    class ParseXml extends DefaultHandler {

        private String mTag;
        private String mErrorCode;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // The expected name includes the ns2 prefix, so it matches a qName written with that
            // prefix (in any case) but not a bare local name.
            if (!"ns2:sncUpdateProfileResponse".equalsIgnoreCase(localName)
                    && !"ns2:sncUpdateProfileResponse".equalsIgnoreCase(qName)) {
                if (!"error".equalsIgnoreCase(localName)
                        && !"error".equalsIgnoreCase(qName)) {
                    if (!"code".equalsIgnoreCase(localName)
                            && !"code".equalsIgnoreCase(qName)) {
                        if ("message".equalsIgnoreCase(localName)
                                || "message".equalsIgnoreCase(qName)) {
                            mTag = "message";
                        }
                    } else {
                        mTag = "code";
                    }
                } else {
                    mRsp.mIsError = true;
                }
            } else {
                // Remembering this tag does not cause any text to be kept; only code and message
                // text is collected.
                mTag = "ns2:sncUpdateProfileResponse";
                populateSncUpdateProfileRsp(atts);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text is appended because SAX may split one value across calls; whitespace right
            // after the root start is ignored since mTag is neither code nor message.
            if (mTag != null && mTag.equalsIgnoreCase("code")) {
                if (mErrorCode == null) {
                    mErrorCode = "";
                }
                mErrorCode = mErrorCode.concat(new String(ch, start, length));
            } else if (mTag != null
                    && mTag.equalsIgnoreCase("message")) {

                if (mRsp.mErrorMessage == null) {
                    mRsp.mErrorMessage = "";
                }
                mRsp.mErrorMessage = mRsp.mErrorMessage.concat(new String(ch, start, length));
            }
            }

        @Override
        public void endElement(String uri, String localName, String qName) {

            // An empty code leaves mErrorCode null and parseInt throws, which the outer catch
            // records as an error.
            if (mTag != null && mTag.equalsIgnoreCase("code")) {
                mRsp.mErrorCode = Integer.parseInt(mErrorCode);
                mErrorCode = null;
            }

            mTag = null;
        }

        /**
         * Looks attributes up by local name only and stores a success value found in any letter
         * case.
         */
        private void populateSncUpdateProfileRsp (Attributes atts) {
            for (int i = 0; i < atts.getLength(); i++) {
                String name = atts.getLocalName(i);

                if ("success".equalsIgnoreCase(name)) {
                    mRsp.mSuccess = atts.getValue(i);
                }
            }
        }

    }

}
