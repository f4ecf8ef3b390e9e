/*
 * Wraps a contact's car telephone number as plain text under the CarTelephoneNumber tag, built
 * from a string or from the first child of a parsed kXML element.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class CarPhoneNumberElement extends StringElement
    implements TargetNamespace {

    private CarPhoneNumberElement(String number) {
        super(number);
    }

    public static CarPhoneNumberElement createInstance(String number) {
        // Null gives null; other text is kept unchanged and unchecked.
        return (number != null) ? new CarPhoneNumberElement(number)
                : null;
    }

    public static CarPhoneNumberElement createInstance(Element element) {
        // An element with no children is read as "", which still yields an instance.
        String number = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(number);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "CarTelephoneNumber";
    }
}
