/*
 * Wraps the OtherAddressStreet contact text as a string element that is made only through the
 * static factories below.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/** AirSync Contacts Namespace: the OtherAddressStreet element. */
public final class OtherAddressStreetElement extends StringElement
        implements TargetNamespace {
    private OtherAddressStreetElement(String value) {
        super(value);
    }

    public static OtherAddressStreetElement createInstance(String value) {
        // Returning null for null input keeps the private constructor from ever receiving null.
        return (value != null) ? new OtherAddressStreetElement(value) : null;
    }

    public static OtherAddressStreetElement createInstance(Element element) {
        // For example, an element whose single child is the text "Main St 1" yields an instance
        // with that value, while an empty element yields "".
        final String value =
                (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
        return createInstance(value);
    }

    @Override public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override public String tagName() {
        return "OtherAddressStreet";
    }
}
