/*
 * Holds the device phone number as text, from a string or a parsed element.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Phone number of the device.
 */
public final class PhoneNumberElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "PhoneNumber";

    public PhoneNumberElement(String value) {
        super(value);
    }

    public static PhoneNumberElement createInstance(String value) {
        // A null string gives null; any other text is kept unchanged and untrimmed.
        return (value != null) ? new PhoneNumberElement(value) : null;
    }

    public static PhoneNumberElement createInstance(Element e) {
        // No children gives an empty-valued element rather than null; the first child is expected
        // to be text.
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
