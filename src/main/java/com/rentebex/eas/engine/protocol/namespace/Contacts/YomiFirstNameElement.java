/*
 * Wraps a YomiFirstName contact value as a string element, built only through its static factories
 * because the constructor is private.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/** AirSync Contacts Namespace: the YomiFirstName element. */
public final class YomiFirstNameElement extends StringElement implements TargetNamespace {
    private YomiFirstNameElement(String value) {
        super(value);
    }

    public static YomiFirstNameElement createInstance(String value) {
        // A null value gives null.
        return (value != null) ? new YomiFirstNameElement(value) : null;
    }

    public static YomiFirstNameElement createInstance(Element element) {
        // For example, an element with one text child yields that text, while one with no children
        // yields "" and still produces an instance.
        final String value =
                (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
        return createInstance(value);
    }

    @Override public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override public String tagName() {
        return "YomiFirstName";
    }
}
