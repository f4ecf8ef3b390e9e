/*
 * Holds the size of a MIME message as an int, parsed from the trimmed text of a kdom element or
 * from a string. Unparseable text gives null instead of an element.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;

import org.kxml2.kdom.Element;

/**
 * Size of the whole MIME message in bytes.
 */
public final class MIMESizeElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "MIMESize";

    public MIMESizeElement(int value) {
        super(value);
    }

    /** Null or non-numeric text gives null. */
    public static MIMESizeElement createInstance(String value) {
        try {
            // A size above Integer.MAX_VALUE, such as 3000000000, throws NumberFormatException
            // here and gives null.
            return (value != null) ? new MIMESizeElement(Integer.parseInt(value.trim())) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static MIMESizeElement createInstance(Element e) {
        // No children means empty text, which fails to parse and so yields null.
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
