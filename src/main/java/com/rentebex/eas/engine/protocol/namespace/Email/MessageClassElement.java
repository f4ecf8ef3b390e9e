/*
 * Wraps the message class of an item as a string element, built from a string or from the first
 * child of a kdom element.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Message class of an item (e.g. IPM.Note).
 */
public final class MessageClassElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "MessageClass";

    public MessageClassElement(String value) {
        super(value);
    }

    public static MessageClassElement createInstance(String value) {
        // A null string gives null. Any other text, including the empty string, is kept untrimmed.
        return (value != null) ? new MessageClassElement(value) : null;
    }

    public static MessageClassElement createInstance(Element e) {
        // An element with no children gives an element holding the empty string rather than null.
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
