/*
 * Turns an XML endpoint-list response into one MasterEndpointSet, returned as the only element of
 * a list. parseXmlResponse feeds the UTF-8 bytes of the string to a SAX parser, and its ParseXml
 * handler writes straight into the shared mMasterEndpointSet. Each sncEndpoint start creates a
 * MasterEndpoint, nested sncService elements add services to it, and its end appends it to the
 * set. An error element instead flags the set so that code and message text can be collected. Any
 * parse or handler exception just sets mIsError, so a set is still returned.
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

public class MasterEndPointsParser implements XmlResponseParser {

    /**
     * Created once per parser instance, so a second call to parseXmlResponse appends to the
     * endpoints and error text of the first and returns the same set.
     */
    private MasterEndpointSet mMasterEndpointSet;

    /**
     * Constructor to parse MasterEndPoint response for getMasterEndpoints
     */
    public MasterEndPointsParser() {
        mMasterEndpointSet = new MasterEndpointSet();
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
            // Any exception from here on, including one thrown inside a handler callback such as a
            // non-numeric error code, ends parsing early; endpoints already appended stay in the
            // set.
            InputStream is = new ByteArrayInputStream(response.getBytes("UTF-8"));
            sp.parse(is, new ParseXml());

        } catch (Exception e) {
            mMasterEndpointSet.mIsError = true;
            Log.e("XmlResponseParser", "Parser error = " + mMasterEndpointSet.mIsError);
        }
        // The list holds exactly one element even after a failure, carrying whatever was parsed
        // before it.
        ArrayList<MasterEndpointSet> res = new ArrayList<MasterEndpointSet>();
        res.add(mMasterEndpointSet);

        return res;
    }

    /**
     * SAX callback handler for one parse; it shares mMasterEndpointSet with the outer parser and
     * keeps the open tag, the error code text and the endpoint being built between callbacks.
     */
    class ParseXml extends DefaultHandler {

        private String mTag;
        private String mErrorCode;
        private MasterEndpoint mMasterEndpoint;

        /**
         * Handles an error response or a set of endpoints:
         * <code>
         *   <error>
         *     <code>..</code>
         *     <message>..</message>
         *   </error>
         *
         *   <sncEndpoint .. params>
         *     <sncService ../>
         *     <sncService ../>
         *   </sncEndpoint>
         * </code>
         * @param uri URI
         * @param localName local name
         * @param qName qName
         * @param atts attributes.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Each name is checked against both localName and qName, ignoring case, since a parser
            // that is not namespace aware may leave localName empty; elements other than these
            // five are ignored.
            if (!"sncEndpoint".equalsIgnoreCase(localName)
                    && !"sncEndpoint".equalsIgnoreCase(qName)) {
                if (!"sncService".equalsIgnoreCase(localName)
                        && !"sncService".equalsIgnoreCase(qName)) {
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
                        // Only the flag is set here, but it switches on text collection in
                        // characters, so code and message text outside an error element is
                        // dropped.
                        mMasterEndpointSet.mIsError = true;
                    }
                } else {
                    EndpointServices endPointService = new EndpointServices();
                    for (int i = 0; i < atts.getLength(); i++) {
                        String name = atts.getLocalName(i);
                        // Falls back to the qualified name when the parser gives no local name for
                        // the attribute.
                        if (name == null || name.length() == 0) {
                            name = atts.getQName(i);
                        }

                        if ("serviceId".equalsIgnoreCase(name)) {
                            endPointService.mServiceId = atts.getValue(i);
                        } else if ("name".equalsIgnoreCase(name)) {
                            endPointService.mServiceName = atts.getValue(i);
                        }
                    }

                    // Needs an open sncEndpoint: if a sncService comes first, mMasterEndpoint is
                    // null, this add throws, and the whole parse ends as an error.
                    mMasterEndpoint.mServiceInfo.add(endPointService);
                }
            } else {
                // A new endpoint starts with an empty service list; unknown attributes are ignored
                // and missing ones stay null.
                mMasterEndpoint = new MasterEndpoint();

                for (int i = 0; i < atts.getLength(); i++) {
                    String name = atts.getLocalName(i);
                    if (name == null || name.length() == 0) {
                        name = atts.getQName(i);
                    }

                    if ("provider".equalsIgnoreCase(name)) {
                        mMasterEndpoint.mProvider = atts.getValue(i);
                    } else if ("name".equalsIgnoreCase(name)) {
                        mMasterEndpoint.mProviderDisplayName = atts.getValue(i);
                    } else if ("endpointId".equalsIgnoreCase(name)) {
                        mMasterEndpoint.mProviderId = atts.getValue(i);
                    } else if ("iconSmall".equalsIgnoreCase(name)) {
                        mMasterEndpoint.mSmallIconUri = atts.getValue(i);
                    } else if ("iconMedium".equalsIgnoreCase(name)) {
                        mMasterEndpoint.mMediumIconUri = atts.getValue(i);
                    } else if ("iconLarge".equalsIgnoreCase(name)) {
                        mMasterEndpoint.mLargeIconUri = atts.getValue(i);
                    }
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {

            // Text is kept only after an error start, and SAX may split it across several calls,
            // so the pieces are appended: code text delivered as "4" then "04" becomes "404".
            if (mMasterEndpointSet.mIsError) {
                if (mTag != null && mTag.equalsIgnoreCase("code")) {
                    if (mErrorCode == null) {
                        mErrorCode = "";
                    }
                    mErrorCode = mErrorCode.concat(new String(ch, start, length));
                } else if (mTag != null
                        && mTag.equalsIgnoreCase("message")) {

                    if (mMasterEndpointSet.mErrorMessage == null) {
                        mMasterEndpointSet.mErrorMessage = "";
                    }
                    mMasterEndpointSet.mErrorMessage = mMasterEndpointSet.mErrorMessage
                            .concat(new String(ch, start, length));
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if ("sncEndpoint".equalsIgnoreCase(localName)
                    || "sncEndpoint".equalsIgnoreCase(qName)) {
                // Appends the finished endpoint and clears it, so a stray sncService after it
                // fails instead of attaching to it.
                mMasterEndpointSet.mMasterEndPoints.add(mMasterEndpoint);
                mMasterEndpoint = null;
            }
            
            // Runs on the end of any element while the tag is code; if no text was collected (an
            // empty code, or a code outside an error) mErrorCode is null, parseInt throws, and the
            // parse ends with mIsError set.
            if (mTag != null && mTag.equalsIgnoreCase("code")) {
                mMasterEndpointSet.mErrorCode = Integer.parseInt(mErrorCode);
                mErrorCode = null;
            }

            // Cleared on every end tag so whitespace between elements is not appended to the code
            // or message.
            mTag = null;
        }
    }

}
