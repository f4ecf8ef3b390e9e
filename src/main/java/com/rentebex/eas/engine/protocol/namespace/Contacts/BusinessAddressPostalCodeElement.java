/*
 * Wraps the postal code of a contact's business address as text, created from a string or from the
 * first child of a parsed kXML element.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class BusinessAddressPostalCodeElement extends StringElement
    implements TargetNamespace {

    private BusinessAddressPostalCodeElement(String number) {
        super(number);
    }

    public static BusinessAddressPostalCodeElement createInstance(String number) {
        // Although the parameter is called number, nothing is parsed, so a code containing letters
        // is kept unchanged. Only null gives null.
        return (number != null) ? new BusinessAddressPostalCodeElement(number)
                : null;
    }

    public static BusinessAddressPostalCodeElement createInstance(Element element) {
        // A childless element is read as "", which produces an instance rather than null.
        String number = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(number);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "BusinessAddressPostalCode";
    }
}
