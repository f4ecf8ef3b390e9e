/*
 * Wraps the city of a contact's business address as text, created from a string or from the first
 * child of a parsed kXML element.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class BusinessAddressCityElement extends StringElement
    implements TargetNamespace {

    private BusinessAddressCityElement(String city) {
        super(city);
    }

    /**
     * Only null yields null; every other string, even "", becomes an instance.
     */
    public static BusinessAddressCityElement createInstance(String city) {
        return (city != null) ? new BusinessAddressCityElement(city) : null;
    }

    public static BusinessAddressCityElement createInstance(Element element) {
        // An element with no children is read as "", which produces an empty city rather than
        // null.
        String city = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(city);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "BusinessAddressCity";
    }
}
