/*
 * Maps a numeric recurrence type code to one of six shared constants, parsing from text or from an
 * element's first child. Instances are only ever these static constants, so callers can compare
 * them with ==, as the week-of-month factory does.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceTypeElement extends EnumerationElement implements TargetNamespace {
    private RecurrenceTypeElement(int value, String name) {
        super(value, name);
    }

    /**
     * The codes run 0 to 3 and then 5 to 6. No constant exists for 4.
     */
    public static final RecurrenceTypeElement RECUR_DAILY = new RecurrenceTypeElement(0, "Recurs daily");
    public static final RecurrenceTypeElement RECUR_WEEKLY = new RecurrenceTypeElement(1, "Recurs weekly");
    public static final RecurrenceTypeElement RECUR_MONTHLY = new RecurrenceTypeElement(2, "Recurs monthly");
    public static final RecurrenceTypeElement RECUR_MONTHLY_ON_NTH_DAY = new RecurrenceTypeElement(3,
            "Recurs monthly on the nth day");
    public static final RecurrenceTypeElement RECUR_YEARLY = new RecurrenceTypeElement(5, "Recurs yearly");
    public static final RecurrenceTypeElement RECUR_YEARLY_ON_NTH_DAY = new RecurrenceTypeElement(6,
            "Recurs yearly on the nth day");

    /**
     * A value without a case, such as "4" or "7", and any text parseInt rejects both reach the
     * error line and yield null. Null input yields null without logging.
     */
    public static RecurrenceTypeElement createInstance(String rawValue) {
        if (rawValue != null) {
            try {
                switch (Integer.parseInt(rawValue)) {
                case 0:
                    return RECUR_DAILY;
                case 1:
                    return RECUR_WEEKLY;
                case 2:
                    return RECUR_MONTHLY;
                case 3:
                    return RECUR_MONTHLY_ON_NTH_DAY;
                case 5:
                    return RECUR_YEARLY;
                case 6:
                    return RECUR_YEARLY_ON_NTH_DAY;
                }

            } catch (NumberFormatException e) {
                ;
            }
            System.err.println("Invalid RecurrenceType: " + rawValue);
        }

        return null;
    }
    public static final String ELEMENT_TAG = "Recurrence_Type";

    /**
     * An element with no children is read as an empty string, which parseInt rejects, so the
     * result is null.
     */
    public static RecurrenceTypeElement createInstance(Element e) {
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
