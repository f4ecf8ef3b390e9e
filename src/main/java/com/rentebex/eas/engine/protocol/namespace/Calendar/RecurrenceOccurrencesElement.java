/*
 * Wraps a positive recurrence occurrence count, parsed from text or from the first child of a kDOM
 * element, and reports Namespace.CAL and its own tag for serialization.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceOccurrencesElement extends IntegerElement implements TargetNamespace {
    private RecurrenceOccurrencesElement(int value) {
        super(value);
    }

    /**
     * Null input returns null without logging. Text that is not an integer, or an integer of zero
     * or less such as "0" or "-2", falls out of the try, logs an error and returns null.
     */
    public static RecurrenceOccurrencesElement createInstance(String rawValue) {
        if (rawValue != null) {
            try {
                int value = Integer.parseInt(rawValue);
                
                if (value>0)
                    return new RecurrenceOccurrencesElement(value);
                
            } catch (NumberFormatException e) {
            }
            System.err.println("Invalid RecurrenceOccurrences: " + rawValue);
        }

        return null;
    }

	public static final String ELEMENT_TAG = "Recurrence_Occurrences";

    public static RecurrenceOccurrencesElement createInstance(Element e) {
        final String childValue = (e.getChildCount() > 0) ? (String) e.getChild(0) : "";

        return createInstance(childValue);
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
