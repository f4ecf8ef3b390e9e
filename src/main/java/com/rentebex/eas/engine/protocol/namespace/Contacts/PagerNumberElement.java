/*
 * Stores a PagerNumber contact value as a string element; the element-based factory extracts the
 * text and hands it to the string-based one.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/** AirSync Contacts Namespace: the PagerNumber element. */
public final class PagerNumberElement extends StringElement implements TargetNamespace {
    private PagerNumberElement(String value) {
        super(value);
    }

    public static PagerNumberElement createInstance(String value) {
        // Only a null string is rejected; an empty string still produces an instance.
        return (value != null) ? new PagerNumberElement(value) : null;
    }

    public static PagerNumberElement createInstance(Element element) {
        // A first child that is not a String makes the cast throw ClassCastException.
        final String value =
                (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
        return createInstance(value);
    }

    @Override public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override public String tagName() {
        return "PagerNumber";
    }
}
