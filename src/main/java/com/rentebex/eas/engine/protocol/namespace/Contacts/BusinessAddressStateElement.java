/*
 * Wraps the state of a contact's business address as text, created from a string or from the first
 * child of a parsed kXML element.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class BusinessAddressStateElement extends StringElement
    implements TargetNamespace {

    private BusinessAddressStateElement(String state) {
        super(state);
    }

    public static BusinessAddressStateElement createInstance(String state) {
        // Only null yields null; any other string, including "", is wrapped.
        return (state != null) ? new BusinessAddressStateElement(state) : null;
    }

    public static BusinessAddressStateElement createInstance(Element element) {
        // An element with no children becomes "", which gives an empty state rather than null.
        String state = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(state);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "BusinessAddressState";
    }
}
