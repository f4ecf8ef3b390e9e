/*
 * Wraps the country of a contact's business address as text under the BusinessAddressCountry tag,
 * created from a string or from the first child of a parsed kXML element.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class BusinessAddressCountryElement extends StringElement
    implements TargetNamespace {

    private BusinessAddressCountryElement(String country) {
        super(country);
    }

    public static BusinessAddressCountryElement createInstance(String country) {
        // Only null is refused; the country text is kept unchecked.
        return (country != null) ? new BusinessAddressCountryElement(country)
                : null;
    }

    public static BusinessAddressCountryElement createInstance(Element element) {
        // A childless element becomes "", which gives an instance with empty text.
        String country = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(country);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "BusinessAddressCountry";
    }
}
