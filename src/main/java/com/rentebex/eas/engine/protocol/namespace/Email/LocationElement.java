/*
 * Wraps a meeting request's location text as an element, built from a string or a parsed node, and
 * reports its tag and namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Location of a meeting request.
 */
public final class LocationElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Location";

    public LocationElement(String value) {
        super(value);
    }

    public static LocationElement createInstance(String value) {
        // A null value gives null, not an element.
        return (value != null) ? new LocationElement(value) : null;
    }

    public static LocationElement createInstance(Element e) {
        // A childless node becomes an empty location, so this overload never returns null.
        return createInstance((e.getChildCount() > 0) ? (String) e.getChild(0) : "");
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
