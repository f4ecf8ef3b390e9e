package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Date-time value of the "RecurrenceId" tag; the constructor is private, so the factories are the
 * only way in.
 */
public final class RecurrenceIdElement extends DateTimeElement implements TargetNamespace {
    public final static String ELEMENT_TAG = "RecurrenceId";

    private RecurrenceIdElement(String value) {
        super(value);
    }

    /**
     * Return a RecurrenceIdElement imbued with the passed in value.
     *
     * @param value
     * @return a RecurrenceIdElement or null if value is null
     */
    public static RecurrenceIdElement createInstance(String value) {
        RecurrenceIdElement element = null;
        if ( value != null ) {
            element = new RecurrenceIdElement(value);
        }
        return element;
    }

    /**
     * Return a RecurrenceIdElement derived from the passed in KDOM node; an
     * empty value is used if the node has no children
     *
     * @param node
     * @return a RecurrenceIdElement
     */
    public static RecurrenceIdElement createInstance(Element node) {
        // A childless node yields an empty-string value rather than null; a non-text first child
        // throws ClassCastException.
        return createInstance(node.getChildCount() > 0 ? (String)node.getChild(0) : "");
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
