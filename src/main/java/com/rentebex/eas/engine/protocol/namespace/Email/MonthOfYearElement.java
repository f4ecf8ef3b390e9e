/*
 * Holds the month of a yearly recurrence as an int, parsed from the trimmed text of a kdom element
 * or from a string.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;

import org.kxml2.kdom.Element;

/**
 * Month of a yearly recurrence.
 */
public final class MonthOfYearElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Recurrence_MonthOfYear";

    public MonthOfYearElement(int value) {
        super(value);
    }

    /** Null or non-numeric text gives null. */
    public static MonthOfYearElement createInstance(String value) {
        try {
            // The parsed number is kept as it is, so "13" gives an element holding 13. Only null,
            // non-numeric or out-of-range int text gives null.
            return (value != null) ? new MonthOfYearElement(Integer.parseInt(value.trim())) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static MonthOfYearElement createInstance(Element e) {
        // No children means the empty string, which fails to parse and yields null.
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
