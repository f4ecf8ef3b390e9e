/*
 * Wraps the full MIME text of a message as a string element, built from a string or from a kdom
 * element's first child.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The whole message in MIME form.
 */
public final class MIMEDataElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "MIMEData";

    public MIMEDataElement(String value) {
        super(value);
    }

    public static MIMEDataElement createInstance(String value) {
        // The text is kept exactly as given, without trimming.
        return (value != null) ? new MIMEDataElement(value) : null;
    }

    public static MIMEDataElement createInstance(Element e) {
        // An element with no children gives an element holding the empty string, not null, unlike
        // the integer elements, which reject empty text.
        return createInstance((e.getChildCount() > 0) ? (String) e.getChild(0) : "");
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
