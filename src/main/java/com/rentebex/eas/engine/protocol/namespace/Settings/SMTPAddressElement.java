/*
 * Holds one of the user's addresses as text, from a string or a parsed element.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * One e-mail address of the user.
 */
public final class SMTPAddressElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "SMTPAddress";

    public SMTPAddressElement(String value) {
        super(value);
    }

    public static SMTPAddressElement createInstance(String value) {
        // Null gives null; the address is neither trimmed nor validated.
        return (value != null) ? new SMTPAddressElement(value) : null;
    }

    public static SMTPAddressElement createInstance(Element e) {
        // An element without children gives an empty-valued instance, not null; the first child
        // must be text.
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
