/*
 * Holds a contact's BodySize as an integer parsed from a received kXML element. Like the body
 * text, it is written into request XML only for protocol versions older than EAS_12_0. Its string
 * factory is private, so outside code can create one only from an element.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class BodySizeElement extends IntegerElement
    implements TargetNamespace {

    private BodySizeElement(int bodySize) {
        super(bodySize);
    }

    /**
     * Null gives null silently. Text that Integer.parseInt rejects, such as "" from an empty tag
     * or "12KB", is printed to standard error and also gives null.
     */
    private static BodySizeElement createInstance(String s) {
        if (s != null) {
            try {
                return new BodySizeElement(Integer.parseInt(s));
            }
            catch (NumberFormatException e) {
                System.err.println("Invalid BodySize: " + s);
            }
        }
        return null;
    }
    
    public static BodySizeElement createInstance(Element element) {
        // A childless element becomes "", which the private factory rejects, so an empty tag
        // yields null.
        String s = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(s);
    }
    
    public StringBuffer makeupRequestXML(StringBuffer buf,
                                         Namespace defaultNamespace,
                                         Namespace[] namespaces,
                                         EASVersion version,
                                         BaseElement base) {
        // A version equal to or after EAS_12_0 compares at zero or above and skips writing,
        // returning buf exactly as it was passed in.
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
        return "BodySize";
    }
}
