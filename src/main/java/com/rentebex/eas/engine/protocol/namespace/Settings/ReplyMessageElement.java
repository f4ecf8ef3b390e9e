/*
 * Holds the out-of-office reply text, made from a string or a parsed element.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Text of an out-of-office reply.
 */
public final class ReplyMessageElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "ReplyMessage";

    public ReplyMessageElement(String value) {
        super(value);
    }

    public static ReplyMessageElement createInstance(String value) {
        // Null gives null; other text, including an empty string, is kept as it is.
        return (value != null) ? new ReplyMessageElement(value) : null;
    }

    public static ReplyMessageElement createInstance(Element e) {
        // With no children the message is "", not null; the first child must be the text node.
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
