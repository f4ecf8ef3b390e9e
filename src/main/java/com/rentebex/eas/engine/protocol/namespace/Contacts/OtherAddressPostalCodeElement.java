/*
 * Carries an OtherAddressPostalCode contact value as a string element; both factories go through
 * the string one, which alone decides whether an instance is made.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/** AirSync Contacts Namespace: the OtherAddressPostalCode element. */
public final class OtherAddressPostalCodeElement extends StringElement
        implements TargetNamespace {
    private OtherAddressPostalCodeElement(String value) {
        super(value);
    }

    public static OtherAddressPostalCodeElement createInstance(String value) {
        return (value != null) ? new OtherAddressPostalCodeElement(value) : null;
    }

    public static OtherAddressPostalCodeElement createInstance(Element element) {
        // The first child is cast to String, so it must be a text node; an empty element becomes
        // an empty-string value.
        final String value =
                (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
        return createInstance(value);
    }

    @Override public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override public String tagName() {
        return "OtherAddressPostalCode";
    }
}
