package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class OrganizerElement extends StringElement implements TargetNamespace {
    public final static String ELEMENT_TAG = "Organizer";

    /**
     * Private, so instances come only from the factories below.
     */
    private OrganizerElement(String value) {
        super(value);
    }

    /**
     * Return an OrganizerElement imbued with the passed in value.
     *
     * @param value
     * @return an OrganizerElement or null if value is null
     */
    public static OrganizerElement createInstance(String value) {
        // Empty strings are kept as they are; only null is rejected.
        OrganizerElement element = null;
        if ( value != null ) {
            element = new OrganizerElement(value);
        }
        return element;
    }

    /**
     * Return an OrganizerElement derived from the passed in KDOM node; an
     * empty value is used if the node has no children
     *
     * @param node
     * @return an OrganizerElement
     */
    public static OrganizerElement createInstance(Element node) {
        // A childless node gives an empty-string value, never null; the first child must be a
        // String or the cast throws ClassCastException.
        return createInstance(node.getChildCount() > 0 ? (String)node.getChild(0) : "");
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
