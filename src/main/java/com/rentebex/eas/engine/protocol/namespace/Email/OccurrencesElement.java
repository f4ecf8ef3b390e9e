package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Integer value of the "Recurrence_Occurrences" tag, which RecurrenceElement.createInstance
 * matches by literal.
 */
public final class OccurrencesElement extends IntegerElement implements TargetNamespace {
    public final static String ELEMENT_TAG = "Recurrence_Occurrences";

    public OccurrencesElement(int value) {
        super(value);
    }

    /**
     * @return an OccurrencesElement or null if the arg is null or is unparsable as an int
     */
    public static OccurrencesElement createInstance(String value) {
        // Overflowing input like "99999999999" also fails parseInt, so it yields null.
        OccurrencesElement occurrence = null;
        if(value != null){
            try {
                occurrence = new OccurrencesElement(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                System.err.println("Invalid " + ELEMENT_TAG + ": " + value);
            }
        }
        return occurrence;
    }

    /**
     * @return an OccurrencesElement or null if the node's value is unparsable as an int
     */
    public static OccurrencesElement createInstance(Element e) {
        // An empty node passes "", which fails parseInt and returns null; a non-text first child
        // throws ClassCastException.
        return createInstance(e.getChildCount() > 0 ? (String)e.getChild(0) : "");
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
