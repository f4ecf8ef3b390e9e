/*
 * Holds the interval of a recurrence as an int, parsed from the trimmed text of a kdom element or
 * from a string.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;

import org.kxml2.kdom.Element;

/**
 * Interval of a recurrence.
 */
public final class IntervalElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Recurrence_Interval";

    public IntervalElement(int value) {
        super(value);
    }

    /** Null or non-numeric text gives null. */
    public static IntervalElement createInstance(String value) {
        try {
            // Leading and trailing spaces are dropped, so " 2 " gives 2. A value beyond the int
            // range throws and returns null.
            return (value != null) ? new IntervalElement(Integer.parseInt(value.trim())) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static IntervalElement createInstance(Element e) {
        // An element with no children passes the empty string, which fails to parse and gives null
        // rather than a zero interval.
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
