/*
 * Holds the user's primary address as text, made from a string or from a parsed element's first
 * child.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The user's primary e-mail address.
 */
public final class PrimarySmtpAddressElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "PrimarySmtpAddress";

    public PrimarySmtpAddressElement(String value) {
        super(value);
    }

    public static PrimarySmtpAddressElement createInstance(String value) {
        // Null maps to null, and the text is neither trimmed nor checked as an address.
        return (value != null) ? new PrimarySmtpAddressElement(value) : null;
    }

    public static PrimarySmtpAddressElement createInstance(Element e) {
        // An empty element yields an instance with value "" rather than null; the first child must
        // be text.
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
