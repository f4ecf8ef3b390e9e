/*
 * Wraps a contact's business telephone number as plain text under the BusinessTelephoneNumber tag,
 * built from a string or from the first child of a parsed kXML element.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class BusinessPhoneNumberElement extends StringElement
    implements TargetNamespace {

    private BusinessPhoneNumberElement(String number) {
        super(number);
    }

    public static BusinessPhoneNumberElement createInstance(String number) {
        // Only null is refused; the number is stored as text without validation.
        return (number != null) ? new BusinessPhoneNumberElement(number)
                : null;
    }

    public static BusinessPhoneNumberElement createInstance(Element element) {
        // A childless element becomes "", which yields an instance with empty text.
        String number = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(number);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "BusinessTelephoneNumber";
    }
}
