/*
 * Wraps a contact's radio telephone number as a string element whose tag is RadioTelephoneNumber,
 * not the class name's RadioPhoneNumber.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/** AirSync Contacts Namespace: the RadioTelephoneNumber element. */
public final class RadioPhoneNumberElement extends StringElement
        implements TargetNamespace {
    private RadioPhoneNumberElement(String value) {
        super(value);
    }

    public static RadioPhoneNumberElement createInstance(String value) {
        // Null in, null out; any other string, including "", becomes the stored value.
        return (value != null) ? new RadioPhoneNumberElement(value) : null;
    }

    public static RadioPhoneNumberElement createInstance(Element element) {
        // An element with no children maps to "", so this factory returns null only if the first
        // child itself is null.
        final String value =
                (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
        return createInstance(value);
    }

    @Override public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override public String tagName() {
        return "RadioTelephoneNumber";
    }
}
