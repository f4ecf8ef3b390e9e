/*
 * Represents the month a yearly recurrence falls in, as one of twelve shared constants whose enum
 * values run from 1 to 12. Parsing never creates new instances, so results can be compared by
 * identity with the constants. The typed factory limits the element to yearly and
 * yearly-on-nth-day recurrences before parsing, while the XML factory parses the child text
 * directly.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceMonthOfYearElement extends EnumerationElement implements TargetNamespace {
	// Finals fields(Singleton Key)
	public static final String ELEMENT_TAG = "Recurrence_MonthOfYear";

	// Constants
	public static final RecurrenceMonthOfYearElement JANUARY    = new RecurrenceMonthOfYearElement(1, "January");
	public static final RecurrenceMonthOfYearElement FEBRUARY   = new RecurrenceMonthOfYearElement(2, "February");
	public static final RecurrenceMonthOfYearElement MARCH      = new RecurrenceMonthOfYearElement(3, "March");
	public static final RecurrenceMonthOfYearElement APRIL      = new RecurrenceMonthOfYearElement(4, "April");
	public static final RecurrenceMonthOfYearElement MAY        = new RecurrenceMonthOfYearElement(5, "May");
	public static final RecurrenceMonthOfYearElement JUNE       = new RecurrenceMonthOfYearElement(6, "June");
	public static final RecurrenceMonthOfYearElement JULY       = new RecurrenceMonthOfYearElement(7, "July");
	public static final RecurrenceMonthOfYearElement AUGUST     = new RecurrenceMonthOfYearElement(8, "August");
	public static final RecurrenceMonthOfYearElement SEPTEMBER  = new RecurrenceMonthOfYearElement(9, "September");
	public static final RecurrenceMonthOfYearElement OCTOBER    = new RecurrenceMonthOfYearElement(10, "October");
	public static final RecurrenceMonthOfYearElement NOVEMBER   = new RecurrenceMonthOfYearElement(11, "November");
	public static final RecurrenceMonthOfYearElement DECEMBER   = new RecurrenceMonthOfYearElement(12, "December");

	//
	// Static Methods
	//
	public static RecurrenceMonthOfYearElement createInstance(RecurrenceTypeElement aType, String text) {
		// Null text gives null silently. A non-null value under any other type is logged and also
		// gives null, so a month cannot be attached to, say, a weekly rule.
		if (text!=null)
			if (aType == RecurrenceTypeElement.RECUR_YEARLY || aType == RecurrenceTypeElement.RECUR_YEARLY_ON_NTH_DAY)
				return createInstance(text);
			else
				System.err.println("Invalid RecurrenceType: " + aType);
		return null;
	}
	static RecurrenceMonthOfYearElement createInstance(String text) {
		if (text!=null) {
			try {
				int num = Integer.parseInt(text);
				// Each number from 1 to 12 returns its constant, e.g. "3" gives MARCH. Any other
				// number leaves the switch without returning and drops to the log line below, as
				// does text that is not an integer.
				switch (num) {
				case 1:
					return JANUARY;
				case 2:
					return FEBRUARY;
				case 3:
					return MARCH;
				case 4:
					return APRIL;
				case 5:
					return MAY;
				case 6:
					return JUNE;
				case 7:
					return JULY;
				case 8:
					return AUGUST;
				case 9:
					return SEPTEMBER;
				case 10:
					return OCTOBER;
				case 11:
					return NOVEMBER;
				case 12:
					return DECEMBER;
				}
			}
			catch (NumberFormatException nfe) { }
			System.err.println("Invalid RecurrenceMonthOfYear: " + text);
		}
		return null;
	}
	public static RecurrenceMonthOfYearElement createInstance(Element element) {
		// A month element with no children is parsed as empty text, which fails to parse, is
		// logged and gives null.
		return createInstance((element.getChildCount()>0)? (String)element.getChild(0) : "");
	}

	//
	// Implements TargetNamespace interface
	//
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	//
	// Constructors
	//
	private RecurrenceMonthOfYearElement(int enumValue, String description) {
		super(enumValue, description);
	}

}
