/*
 * Turns an add-endpoint XML reply into a one-element list holding a UserEndpointSet.
 * parseXmlResponse feeds the reply's UTF-8 bytes to a SAX parser driven by the inner ParseXml
 * handler, which writes straight into the parser's single mUserEndpointSet. Each sncEndpoint
 * element becomes a UserEndpoint, and its nested sncService elements become service entries on it.
 * The endpoint joins the set when its element closes. Error code and message text are gathered
 * only after an error element has set the error flag, and any exception during parsing also sets
 * that flag.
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

/**
 * Parses the add endpoint response from the server
 *
 */
public class AddEndPointParser implements XmlResponseParser{
	
	/**
	 * Created once per parser, so a second parseXmlResponse call adds to and returns the same set.
	 */
	private UserEndpointSet mUserEndpointSet;
	
	public AddEndPointParser(){
		super();
		mUserEndpointSet = new UserEndpointSet();
	}

	@Override
	public List<? extends SncResponse> parseXmlResponse(String xmlResponse) {
		    SAXParserFactory spf = SAXParserFactory.newInstance();
            try {
                SAXParser sp = spf.newSAXParser();
                InputStream is = new ByteArrayInputStream(xmlResponse.getBytes("UTF-8"));
                sp.parse(is, new ParseXml());
            } catch(Exception e) {
                // A null reply, malformed XML or an exception thrown from the handler all land
                // here and mark the result as an error; anything filled in before the failure
                // stays in the set.
                mUserEndpointSet.mIsError = true;
                Log.e("XmlResponseParser", "Parser error = " + mUserEndpointSet.mIsError );
            }
            List<SncResponse> res = new ArrayList<SncResponse>();
            res.add(mUserEndpointSet);
            
	        return res;
	}
	
	class ParseXml extends DefaultHandler {
		private String mTag;
		private String mErrorCode;
		private UserEndpoint mUserEndpoint;
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) {
			// Names are matched by local or qualified name, ignoring case, so the prefixed name
			// matches the qualified name that a parser which is not namespace-aware reports.
			if ("ns2:sncEndpoint".equalsIgnoreCase(localName) || "ns2:sncEndpoint".equalsIgnoreCase(qName)) {
				// new endpoint and its attributes
				mUserEndpoint = new UserEndpoint();
				int len = atts.getLength();
				for (int i = 0; i < len; i++) {
					String name = atts.getLocalName(i);
					
					if ("userEndpointId".equalsIgnoreCase(name)) {
						mUserEndpoint.mUserEndpointId = atts.getValue(i);
					} else if ("endpointId".equalsIgnoreCase(name)) {
						mUserEndpoint.mProviderId = atts.getValue(i);
					} else if ("email".equalsIgnoreCase(name)) {
						mUserEndpoint.mEmailAddress = atts.getValue(i);
					} else if ("accountName".equalsIgnoreCase(name)) {
						mUserEndpoint.mAccountName = atts.getValue(i);
					} else if ("displayName".equalsIgnoreCase(name)) {
						mUserEndpoint.mDisplayName = atts.getValue(i);
					}
				}
				
			}  else if ("sncService".equalsIgnoreCase(localName) || "sncService".equalsIgnoreCase(qName)){
				EndpointServices es = new EndpointServices();
				int len1 = atts.getLength();
				for (int i1 = 0; i1 < len1; i1++) {
					String name = atts.getLocalName(i1);
					
					if ("serviceId".equalsIgnoreCase(name)) {
						es.mServiceId = atts.getValue(i1);
					}
				}
				// Attaches the service to the most recently started endpoint; a service before any
				// endpoint throws NullPointerException, which ends the parse as an error.
				mUserEndpoint.mServiceInfo.add(es);
			} else if ("error".equalsIgnoreCase(localName) || "error".equalsIgnoreCase(qName)) {
				mUserEndpointSet.mIsError = true;
			} else if ("code".equalsIgnoreCase(localName) || "code".equalsIgnoreCase(qName)) {
				mTag="code";
			} else if ("message".equalsIgnoreCase(localName) || "message".equalsIgnoreCase(qName)) {
				mTag="message";
			}
		}
		
		public void endElement(String uri, String localName, String qName) {
			if ("ns2:sncEndpoint".equalsIgnoreCase(localName) || "ns2:sncEndpoint".equalsIgnoreCase(qName)) {
				mUserEndpointSet.mUserEndPoints.add(mUserEndpoint);
			} else if ("code".equalsIgnoreCase(localName) || "code".equalsIgnoreCase(qName)) {
				// If no code text was gathered, parseInt(null) throws and the reply is marked as
				// an error; chunks "40" and "1" give 401.
				mUserEndpointSet.mErrorCode = Integer.parseInt(mErrorCode);
				mErrorCode = null;
				mTag=null;
			} else if ("message".equalsIgnoreCase(localName) || "message".equalsIgnoreCase(qName)) {
				mTag=null;
			}
		}
		
		public void characters(char[] ch, int start, int length) {
			// Text is collected only once an error element has been seen, and SAX may deliver it
			// in several chunks, hence the concatenation.
			if(mUserEndpointSet.mIsError) {
				if(mTag != null && mTag.equalsIgnoreCase("code")) {
					if (mErrorCode == null)
						mErrorCode = "";
					mErrorCode = mErrorCode.concat(new String(ch, start, length));
				} else if(mTag != null && mTag.equalsIgnoreCase("message")) {
					if (mUserEndpointSet.mErrorMessage == null)
						mUserEndpointSet.mErrorMessage = "";
					mUserEndpointSet.mErrorMessage = mUserEndpointSet.mErrorMessage.concat(new String(ch, start, length));
				}
			}
		}
	}

}
