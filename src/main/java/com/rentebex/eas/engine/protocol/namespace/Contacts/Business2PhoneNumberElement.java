/*
 * Wraps a contact's second business telephone number as plain text under the
 * Business2TelephoneNumber tag. It is built from a string or from the first child of a parsed kXML
 * element.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class Business2PhoneNumberElement extends StringElement
    implements TargetNamespace {

    private Business2PhoneNumberElement(String number) {
        super(number);
    }

    /**
     * Null gives null; other text is kept as is, with no check on its format.
     */
    public static Business2PhoneNumberElement createInstance(String number) {
        return (number != null) ? new Business2PhoneNumberElement(number)
                : null;
    }

    public static Business2PhoneNumberElement createInstance(Element element) {
        // A childless element gives "", which still yields an instance rather than null.
        String number = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(number);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "Business2TelephoneNumber";
    }
}
