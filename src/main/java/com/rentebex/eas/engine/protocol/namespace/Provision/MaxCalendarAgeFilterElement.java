/*
 * Maps the numeric text of a MaxCalendarAgeFilter element onto one of five shared constants, so
 * callers can compare results by identity. Text is parsed to an int, the int selects a constant,
 * and anything unmatched is logged and returned as null.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MaxCalendarAgeFilterElement extends EnumerationElement implements TargetNamespace {

    /**
     * Codes are 0 and 4 through 7; there are no constants for 1, 2 or 3, so those codes are
     * rejected by getInstance.
     */
    public static final MaxCalendarAgeFilterElement ALL_DAYS =
            new MaxCalendarAgeFilterElement(0, "all days");
    public static final MaxCalendarAgeFilterElement TWO_WEEKS =
            new MaxCalendarAgeFilterElement(4, "2 weeks");
    public static final MaxCalendarAgeFilterElement ONE_MONTH =
            new MaxCalendarAgeFilterElement(5, "1 month");
    public static final MaxCalendarAgeFilterElement THREE_MONTHS =
            new MaxCalendarAgeFilterElement(6, "3 months");
    public static final MaxCalendarAgeFilterElement SIX_MONTHS =
            new MaxCalendarAgeFilterElement(7, "6 months");

    private MaxCalendarAgeFilterElement(int pValue, String pDescription) {
        super(pValue, pDescription);
    }

    /**
     * Only the five listed codes return a constant; any other int, for example 3, prints a message
     * to standard error and returns null.
     */
    private static MaxCalendarAgeFilterElement getInstance(int pValue) {
        MaxCalendarAgeFilterElement e;
        switch (pValue) {
        case 0:
            e = ALL_DAYS;
            break;
        case 4:
            e = TWO_WEEKS;
            break;
        case 5:
            e = ONE_MONTH;
            break;
        case 6:
            e = THREE_MONTHS;
            break;
        case 7:
            e = SIX_MONTHS;
            break;
        default:
            System.err.println("Unknown MaxCalnendarAgeFilter: " + pValue);
            e = null;
            break;
        }
        return e;
    }

    /**
     * Integer.parseInt failures, including empty or null text, are caught, logged and turned into
     * null; for example "5" returns ONE_MONTH and "abc" returns null.
     */
    static MaxCalendarAgeFilterElement getInstance(String pValue) {
        try {
            return getInstance(Integer.parseInt(pValue));
        } catch (NumberFormatException e) {
            System.err.println("Unknown MaxCalnendarAgeFilter: " + pValue);
            return null;
        }
    }

    public static MaxCalendarAgeFilterElement
    createInstance(Element pElement) {
        // Like the integer elements, an empty element or non-numeric text is logged and yields
        // null.
        return getInstance(pElement.getChildCount() > 0 ? (String)(pElement.getChild(0)) : "");
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "MaxCalendarAgeFilter";
    }

}
