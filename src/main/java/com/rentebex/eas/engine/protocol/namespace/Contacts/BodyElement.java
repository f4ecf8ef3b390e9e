/*
 * Wraps a contact's Body text and writes it into request XML only when the protocol version is
 * older than EAS_12_0; for that version and later it adds nothing. It can be built from a string
 * or from a parsed kXML element. For outlines it reports a placeholder instead of the text.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.Eas;
import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class BodyElement extends StringElement
    implements TargetNamespace {
    
    private BodyElement(String body) {
        super(body);
    }

    public static BodyElement createInstance(String body) {
        // Null gives null; any other string, including "", becomes an instance.
        return (body != null) ? new BodyElement(body) : null;
    }

    public static BodyElement createInstance(Element element) {
        String body = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(body);
    }
    
    /**
     * Returns buf in both branches, so callers can keep appending to the same buffer; the
     * superclass does the actual writing.
     */
    public StringBuffer makeupRequestXML(StringBuffer buf,
                                         Namespace defaultNamespace,
                                         Namespace[] namespaces,
                                         EASVersion version,
                                         BaseElement base) {
        // A compareTo result below zero means version comes before EAS_12_0. With version equal to
        // EAS_12_0 the result is 0, so the else branch runs.
        if (version.compareTo(EASVersion.EAS_12_0) < 0) {
            return super.makeupRequestXML(buf, defaultNamespace,
                                          namespaces, version, base);
        }
        else {
            // Nothing is appended, so no Body tag appears in the request.
            return buf;
        }
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "Body";
    }
    
    public String outline() {
        // With Eas.VERBOSE_LOG set, a fixed placeholder replaces the body text; otherwise null is
        // returned.
        return (Eas.VERBOSE_LOG)? " ... (omitted) ... " : null;
    }
}
