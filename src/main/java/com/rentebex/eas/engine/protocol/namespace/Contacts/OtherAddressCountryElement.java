/*
 * Holds an OtherAddressCountry contact value as a string element, created either from a plain
 * string or from the text of a parsed kxml2 element.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/** AirSync Contacts Namespace: the OtherAddressCountry element. */
public final class OtherAddressCountryElement extends StringElement
        implements TargetNamespace {
    private OtherAddressCountryElement(String value) {
        super(value);
    }

    public static OtherAddressCountryElement createInstance(String value) {
        // Null input returns null instead of an element, so an absent optional field produces
        // nothing.
        return (value != null) ? new OtherAddressCountryElement(value) : null;
    }

    public static OtherAddressCountryElement createInstance(Element element) {
        // With no children the value is "", not null, so this path still produces an instance.
        final String value =
                (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
        return createInstance(value);
    }

    @Override public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override public String tagName() {
        return "OtherAddressCountry";
    }
}
