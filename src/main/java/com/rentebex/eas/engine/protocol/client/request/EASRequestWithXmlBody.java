/*
 * Builds an EAS request whose body is XML text made from a top-level element for the client's
 * protocol version, sent as a string entity with a text/xml Content-Type. The text is built once
 * in the constructor and kept in mBody. getRequestBody re-parses that text into a kXML Document
 * and serializes it again, returning null when there is no body or when parsing or writing fails.
 * Subclasses such as RequestAutodiscover set the URI and command.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.XmlHelper;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.entity.StringEntity;
import org.kxml2.kdom.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

abstract class EASRequestWithXmlBody extends EASRequest {
    protected static final Log log = AndLogFactory.getLog(EASRequestWithXmlBody.class);

    public EASRequestWithXmlBody(EASClient client, TopLevelElement top) throws UnsupportedEncodingException {
        super(client);

        // With a null element, mBody and the entity are left unset, so getRequestBody later
        // returns null.
        if(top != null)
        {
            mBody = top.makeupRequestXML(new StringBuffer(), client.mProtocolVersion).toString();
            setEntity(new StringEntity(mBody));
        }

        // Content-Type
        setHeader("Content-Type", "text/xml");
    }

    @Override
    public String getRequestBody() {
        String body = null;
        if(mBody != null){
            // Bytes come from the platform default charset, and the null encoding below leaves
            // detection to the parser.
            ByteArrayInputStream is = new ByteArrayInputStream(mBody.getBytes());
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                // Parse 'mBody' into Document
                XmlPullParser parser = XmlHelper.createParser(true);
                parser.setInput(is, null);
                Document dom = new Document();
                dom.parse(parser);

                // Serialize Document into XML
                XmlSerializer serializer = XmlHelper.createSerializer(true);
                serializer.setOutput(os, null);
                dom.write(serializer);
                // The output stream is decoded with the default charset too; if either catch runs,
                // body stays null.
                body = os.toString();
            } catch (XmlPullParserException e) {
                // just ignore
            } catch (IOException e) {
                // just ignore
            }
        }
        return body;
	}
}
