/*
 * Wraps the street of a contact's business address as text, created from a string or from the
 * first child of a parsed kXML element.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class BusinessAddressStreetElement extends StringElement
    implements TargetNamespace {

    private BusinessAddressStreetElement(String street) {
        super(street);
    }

    public static BusinessAddressStreetElement createInstance(String street) {
        // Only null gives null; every other string, even "", becomes an instance.
        return (street != null) ? new BusinessAddressStreetElement(street) : null;
    }

    public static BusinessAddressStreetElement createInstance(Element element) {
        // An element without children is read as "", so an empty tag still yields an instance.
        String street = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(street);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "BusinessAddressStreet";
    }
}
