/*
 * Wraps a contact's assistant telephone number as plain text under the AssistantTelephoneNumber
 * tag. It is built from a string or from a parsed kXML element's first child.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class AssistantPhoneNumberElement extends StringElement
    implements TargetNamespace {

    private AssistantPhoneNumberElement(String number) {
        super(number);
    }

    /**
     * Only null is refused; the number's format is never checked, so any text is kept.
     */
    public static AssistantPhoneNumberElement createInstance(String number) {
        return (number != null) ? new AssistantPhoneNumberElement(number)
                : null;
    }

    public static AssistantPhoneNumberElement createInstance(Element element) {
        // A childless element gives "", which produces an instance with empty text.
        String number = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(number);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "AssistantTelephoneNumber";
    }
}
