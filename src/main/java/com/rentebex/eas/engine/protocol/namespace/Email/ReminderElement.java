package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Integer value of the "Reminder" tag; negative numbers are accepted because parseInt allows a
 * leading minus.
 */
public final class ReminderElement extends IntegerElement implements TargetNamespace {
    public final static String ELEMENT_TAG = "Reminder";

    public ReminderElement(int value) {
        super(value);
    }

    /**
     * @return a ReminderElement or null if the arg is null or is unparsable as an int
     */
    public static ReminderElement createInstance(String value) {
        ReminderElement occurrence = null;
        if(value != null){
            try {
                occurrence = new ReminderElement(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                System.err.println("Invalid " + ELEMENT_TAG + ": " + value);
            }
        }
        return occurrence;
    }

    /**
     * @return a ReminderElement or null if the node's value is unparsable as an int
     */
    public static ReminderElement createInstance(Element e) {
        // A childless node passes "", which fails parseInt, so it returns null after logging.
        return createInstance(e.getChildCount() > 0 ? (String)e.getChild(0) : "");
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
