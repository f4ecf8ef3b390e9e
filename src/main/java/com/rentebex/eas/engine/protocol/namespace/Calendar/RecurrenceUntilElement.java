/*
 * Wraps a recurrence end value in the FileTimeElement superclass, built from raw text or from an
 * element's first child, and reports Namespace.CAL and its own tag.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.FileTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceUntilElement extends FileTimeElement implements TargetNamespace{
    private RecurrenceUntilElement(String value) {
        super(value);
    }

    /**
     * Any non-null text is passed to the superclass as given. Only null input returns null.
     */
    public static RecurrenceUntilElement createInstance(String rawValue) {
        if (rawValue != null) {
            //TODO Verify rawValue
            return new RecurrenceUntilElement(rawValue);
        }

        return null;
    }
	public static final String ELEMENT_TAG = "Recurrence_Until";

    /**
     * A childless element becomes an empty string, and this path accepts it.
     */
    public static RecurrenceUntilElement createInstance(Element e) {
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
