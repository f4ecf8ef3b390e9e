/*
 * Sends a WBXML request whose body is a file written by the subclass. The constructor stores the
 * top element and calls makeWbxml to fill wbxmlFile from it and the message file. It then attaches
 * wbxmlFile as the entity. makeWbxml runs inside this constructor, before the subclass constructor
 * body, so it can use getTopElement but not fields that the subclass sets itself.
 */
package com.rentebex.eas.engine.protocol.client.request;

import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.client.EASClient;
import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.EmptyElement;
import com.rentebex.eas.engine.protocol.namespace.StringElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.entity.FileEntity;

/**
 * A ComposeMail request (EAS 14): the subclass writes the WBXML, message included, into a file,
 * which is then sent as the body.
 */
abstract class EASRequestWithWbXmlRFC822FileBody extends EASRequest {

    protected static final Log log = AndLogFactory.getLog(EASRequestWithWbXmlRFC822FileBody.class);

    private final TopLevelElement mTopElement;

    protected EASRequestWithWbXmlRFC822FileBody(EASClient client, TopLevelElement topElement, File rfc822File,
            File wbxmlFile) throws WbxmlException {
        super(client);
        mTopElement = topElement;
        try {
            // A false return and an IOException both become WbxmlException, so no request is built
            // without its body.
            if (!makeWbxml(wbxmlFile, rfc822File)) {
                throw new WbxmlException("Cannot write the request body");
            }
        } catch (IOException e) {
            throw new WbxmlException(e);
        }
        // The readable body is the element's toString, not the file contents.
        mBody = (topElement != null) ? topElement.toString() : null;
        setEntity(new FileEntity(wbxmlFile, "application/vnd.ms-sync.wbxml"));
        setHeader("Content-Type", "application/vnd.ms-sync.wbxml");
    }

    /** Writes the request, with the message, into wbxmlFile; false when it cannot. */
    protected abstract boolean makeWbxml(File wbxmlFile, File rfc822File) throws IOException;

    protected TopLevelElement getTopElement() {
        return mTopElement;
    }

    /**
     * These overloads unwrap an optional element's value and give null when the element is absent.
     */
    protected String getValue(StringElement e) {
        return (e != null) ? e.value() : null;
    }

    protected String getValue(DateTimeElement e) {
        return (e != null) ? e.value() : null;
    }

    protected String getValue(EmptyElement e) {
        return (e != null) ? e.value() : null;
    }
}
