/*
 * Wraps a client-assigned item identifier as a ClientId string element, created from a raw value
 * or from a parsed node.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ClientIdElement extends StringElement
implements TargetNamespace {

    public static ClientIdElement createInstance(String value) {
        // A null value yields null, which AddElement treats as a missing required ClientId.
        return value != null ? new ClientIdElement(value) : null;
    }

    public static ClientIdElement createInstance(Element element) {
        // A node without child text still gives an element, not null.
        String value = element.getChildCount() > 0 ? (String) element.getChild(0) : "";
        return createInstance(value);
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

    private ClientIdElement(String value) {
        super(value);
    }

    public static final String ELEMENT_TAG = "ClientId";

}
