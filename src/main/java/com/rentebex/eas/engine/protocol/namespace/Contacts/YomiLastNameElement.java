/*
 * Holds a YomiLastName contact value as a string element, taken from a plain string or from a
 * parsed kxml2 element's first child.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/** AirSync Contacts Namespace: the YomiLastName element. */
public final class YomiLastNameElement extends StringElement implements TargetNamespace {
    private YomiLastNameElement(String value) {
        super(value);
    }

    public static YomiLastNameElement createInstance(String value) {
        return (value != null) ? new YomiLastNameElement(value) : null;
    }

    public static YomiLastNameElement createInstance(Element element) {
        // A first child that is not a String makes this cast throw ClassCastException; an element
        // with no children maps to "".
        final String value =
                (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
        return createInstance(value);
    }

    @Override public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override public String tagName() {
        // The tag is fixed for the class and does not depend on the stored value.
        return "YomiLastName";
    }
}
