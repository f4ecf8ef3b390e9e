/*
 * Represents the OtherAddressState contact field as a string element that is built only by the
 * static factories, because the constructor is private.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/** AirSync Contacts Namespace: the OtherAddressState element. */
public final class OtherAddressStateElement extends StringElement
        implements TargetNamespace {
    private OtherAddressStateElement(String value) {
        super(value);
    }

    public static OtherAddressStateElement createInstance(String value) {
        return (value != null) ? new OtherAddressStateElement(value) : null;
    }

    public static OtherAddressStateElement createInstance(Element element) {
        // Only child 0 is read; any further children of the element are ignored.
        final String value =
                (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
        return createInstance(value);
    }

    @Override public Namespace targetNamespace() {
        // TARGET_NAMESPACE is inherited, not defined here, and nothing about it is computed per
        // instance.
        return TARGET_NAMESPACE;
    }

    @Override public String tagName() {
        return "OtherAddressState";
    }
}
