/*
 * Wraps a contact's assistant name as text, created from a string or from the first child of a
 * parsed kXML element.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class AssistantNameElement extends StringElement
    implements TargetNamespace {

    private AssistantNameElement(String name) {
        super(name);
    }

    public static AssistantNameElement createInstance(String name) {
        // Null input returns null; every non-null string, including "", is wrapped.
        return (name != null) ? new AssistantNameElement(name) : null;
    }

    public static AssistantNameElement createInstance(Element element) {
        // A childless element is read as "", which gives an instance with empty text instead of
        // null.
        String name = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(name);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "AssistantName";
    }
}
