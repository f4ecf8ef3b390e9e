/*
 * Holds the recovery password text, made from a string or from the text of a parsed element.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The device password sent to the server for recovery.
 */
public final class PasswordElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Password";

    public PasswordElement(String value) {
        super(value);
    }

    public static PasswordElement createInstance(String value) {
        // Only a null string gives null; the text is kept untrimmed.
        return (value != null) ? new PasswordElement(value) : null;
    }

    public static PasswordElement createInstance(Element e) {
        // An element with no children gives an instance with an empty value, not null; the first
        // child must be text.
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
