/*
 * Sends a request whose body is WBXML built from a TopLevelElement. The constructor renders the
 * element as XML text for the client's protocol version and keeps that text in mBody. It then
 * parses the text into a kxml2 Document and writes the document through the WBXML serializer into
 * a byte-array entity. getRequestBody does not return mBody; it serializes the same Document back
 * to XML text.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.WbxmlHelper;
import com.rentebex.eas.engine.protocol.XmlHelper;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.entity.ByteArrayEntity;
import org.kxml2.kdom.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

abstract class EASRequestWithWbXmlBody extends EASRequest {
    
    protected static final Log log = AndLogFactory.getLog(EASRequestWithWbXmlBody.class);

    private final TopLevelElement mTopElement;
    /**
     * Parsed form of the request XML; null when no top element was given, and then getRequestBody
     * returns null.
     */
    private Document mDocument;

    /*
     * @param client Instance of EASClient
     * 
     * @param topElement TopLevelElement
     */
    public EASRequestWithWbXmlBody (EASClient client,  TopLevelElement topElement) throws WbxmlException {
        super(client);

        mTopElement = topElement;

        if(mTopElement != null) {
        
            // As debug purpose, we keep the XML string as body.
            mBody = mTopElement.makeupRequestXML(new StringBuffer(), client.mProtocolVersion).toString();
            
            try {
                // getBytes uses the platform default charset; passing null as the encoding to
                // setInput lets the parser detect it.
                final ByteArrayInputStream bis = new ByteArrayInputStream(mBody.getBytes());
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // parse the XML and serialize it as WBXML entity
                final XmlPullParser xp = XmlHelper.createParser(true);
                xp.setInput(bis, null);
                mDocument = new Document();
                mDocument.parse(xp);
                final XmlSerializer xs = WbxmlHelper.createSerializer();
        		xs.setOutput(bos, null);
                mDocument.write(xs);
                // The whole WBXML body is held in memory as a byte array.
                setEntity(new ByteArrayEntity(bos.toByteArray()));
        
            } catch (XmlPullParserException e) {
                // Parse and write failures both reach the caller as WbxmlException, so no request
                // object is returned when the body cannot be built.
                throw new WbxmlException(e);
            } catch (IOException e) {
                throw new WbxmlException(e);
            }
        }

        else {
            mBody = null;
        }

        // Set even without a top element, when no entity is attached.
        setHeader("Content-Type", "application/vnd.ms-sync.wbxml");
    }

    @Override
    public String getRequestBody() {

        // Convert Document entity of KXML2 Lib to string
        
        String str = null;
        
        if ( mDocument != null ) {
            try {
                final ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
                final XmlSerializer xs = XmlHelper.createSerializer(true);
        		xs.setOutput(bos, null);
                mDocument.write(xs);

                // Decodes with the platform default charset; an IOException above leaves the
                // result null.
                str = bos.toString();
            }
            catch ( IOException e ) {
            }
            
        }
        
        return str;
    }

}
