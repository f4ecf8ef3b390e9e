/*
 * Holds a contact's BodyTruncated flag, read from numeric text in which any non-zero integer means
 * true and zero means false. It is built from a string or from a parsed kXML element. It writes
 * itself into request XML only when the protocol version is older than EAS_12_0.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class BodyTruncatedElement extends BooleanElement
    implements TargetNamespace {

    private BodyTruncatedElement(boolean bodyTruncated) {
        super(bodyTruncated);
    }

    /**
     * For example "1" or "-3" gives true and "0" gives false. Non-numeric text such as "true"
     * fails parsing, is printed to standard error and returns null, as does null input, without
     * printing.
     */
    public static BodyTruncatedElement createInstance(String s) {
        if (s != null) {
            try {
                return new BodyTruncatedElement(Integer.parseInt(s) != 0);
            }
            catch (NumberFormatException e) {
                System.err.println("Invalid BodyTruncated: " + s);
            }
        }
        return null;
    }
    
    public static BodyTruncatedElement createInstance(Element element) {
        // A childless element becomes "", which fails parsing, so an empty tag yields null rather
        // than false.
        String s = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(s);
    }
    
    public StringBuffer makeupRequestXML(StringBuffer buf,
                                         Namespace defaultNamespace,
                                         Namespace[] namespaces,
                                         EASVersion version,
                                         BaseElement base) {
        // Below EAS_12_0 the superclass appends the flag; otherwise buf comes back unchanged and
        // the element is left out of the request.
        if (version.compareTo(EASVersion.EAS_12_0) < 0) {
            return super.makeupRequestXML(buf, defaultNamespace,
                                          namespaces, version, base);
        }
        else {
            return buf;
        }
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "BodyTruncated";
    }
}
