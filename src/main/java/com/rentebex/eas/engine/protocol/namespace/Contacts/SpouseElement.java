/*
 * Represents the Spouse contact field as a string element that is made only through the two static
 * factories.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/** AirSync Contacts Namespace: the Spouse element. */
public final class SpouseElement extends StringElement implements TargetNamespace {
    private SpouseElement(String value) {
        super(value);
    }

    public static SpouseElement createInstance(String value) {
        // The null check is the sole filter: callers get null for a missing value and must handle
        // it.
        return (value != null) ? new SpouseElement(value) : null;
    }

    public static SpouseElement createInstance(Element element) {
        final String value =
                (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
        return createInstance(value);
    }

    @Override public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override public String tagName() {
        // This is the tag name reported for the element, paired with the inherited
        // TARGET_NAMESPACE.
        return "Spouse";
    }
}
