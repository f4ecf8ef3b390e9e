/*
 * Maps week-of-month codes 1 to 5 onto five shared constants, with 5 standing for the last week.
 * The public two-argument factory first checks by identity that the recurrence type is one of the
 * two nth-day type constants, and only then parses. The package-private one-argument factory
 * parses with no such check, and the element-based factory calls it directly.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceWeekOfMonthElement extends EnumerationElement implements TargetNamespace{
    private RecurrenceWeekOfMonthElement(int value, String note) {
        super(value, note);
    }

    public static final RecurrenceWeekOfMonthElement FIRST_WEEK_OF_MONTH = new RecurrenceWeekOfMonthElement(1,
            "1st Week of Month");
    public static final RecurrenceWeekOfMonthElement SECOND_WEEK_OF_MONTH = new RecurrenceWeekOfMonthElement(2,
            "2nd Week of Month");
    public static final RecurrenceWeekOfMonthElement THIRD_WEEK_OF_MONTH = new RecurrenceWeekOfMonthElement(3,
            "3rd Week of Month");
    public static final RecurrenceWeekOfMonthElement FOURTH_WEEK_OF_MONTH = new RecurrenceWeekOfMonthElement(4,
            "4th Week of Month");
    public static final RecurrenceWeekOfMonthElement LAST_WEEK_OF_MONTH = new RecurrenceWeekOfMonthElement(5,
            "last Week of Month");

    /**
     * A null rawValue returns null without logging. For any other type, including null, the method
     * logs the type and returns null without reading rawValue.
     */
    public static RecurrenceWeekOfMonthElement createInstance(RecurrenceTypeElement type, String rawValue) {
        if (rawValue != null) {
            if ((type == RecurrenceTypeElement.RECUR_MONTHLY_ON_NTH_DAY)
                    || (type == RecurrenceTypeElement.RECUR_YEARLY_ON_NTH_DAY)) {
                return createInstance(rawValue);
            } else {
                String note = "Invalid RecurrenceType: " + type;
                System.err.println(note);
            }
        }

        return null;
    }

    /**
     * Codes outside 1 to 5, such as "0" or "6", and non-numeric text log an error and return null.
     */
    static RecurrenceWeekOfMonthElement createInstance(String rawValue) {
        if (rawValue != null) {
            try {
                switch (Integer.parseInt(rawValue)) {
                case 1:
                    return FIRST_WEEK_OF_MONTH;
                case 2:
                    return SECOND_WEEK_OF_MONTH;
                case 3:
                    return THIRD_WEEK_OF_MONTH;
                case 4:
                    return FOURTH_WEEK_OF_MONTH;
                case 5:
                    return LAST_WEEK_OF_MONTH;
                }

            } catch (NumberFormatException e) {
                ;
            }
            System.err.println("Invalid RecurrenceWeekOfMonth: " + rawValue);
        }

        return null;
    }
	public static final String ELEMENT_TAG = "Recurrence_WeekOfMonth";

    /**
     * Reads the first child as text, or an empty string when there is none, and goes straight to
     * the unchecked parser, so no recurrence type is consulted.
     */
    public static RecurrenceWeekOfMonthElement createInstance(Element e) {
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
