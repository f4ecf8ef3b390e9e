package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Two-valued flag whose only instances are the shared UNREAD and READ constants, so == comparison
 * works for anything these factories return.
 */
public final class ReadElement extends EnumerationElement implements TargetNamespace {
    public final static String ELEMENT_TAG = "Read";

    public final static ReadElement UNREAD = new ReadElement(0, "The message hasn't been read.");
    public final static ReadElement READ = new ReadElement(1, "The message has been read.");

    private ReadElement(int value, String description) {
        super(value, description);
    }

    /**
     * @return a ReadElement
     */
    public static ReadElement createInstance(boolean b) {
        return !b ? UNREAD : READ;
    }

    /**
     * @return a ReadElement with a known value or null if value is not an
     * parseable int or has an unknown value or is null
     */
    public static ReadElement createInstance(String value) {
        // Only "0" and "1" map; "2", "-1" and non-numbers give null, and each rejected non-null
        // input is logged once.
        ReadElement element = null;
        if ( value != null ) {
            try {
                switch (Integer.parseInt(value)) {
                case 0:
                    element = UNREAD;
                    break;
                case 1:
                    element = READ;
                    break;
                default:
                    // null return value
                    break;
                }
            } catch (NumberFormatException e) {
                // null return value
            }
            if ( element == null ) {
                System.err.println("Invalid " + ELEMENT_TAG + ": " + value);
            }
        }
        return element;
    }

    /**
     * @return a ReadElement with a known value or null if the node has an
     * invalid value
     */
    public static ReadElement createInstance(Element e) {
        // A childless node passes "", which fails parseInt, so an empty Read tag returns null.
        return createInstance(e.getChildCount() > 0 ? (String)e.getChild(0) : "");
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
