/*
 * Represents the days a recurrence falls on as a bit mask, with one shared constant per day whose
 * value is a single bit. Text is parsed to an integer, and a new instance is built whose
 * description names every day whose bit is set. The typed factory limits the element to weekly and
 * monthly-on-nth-day recurrences, while the XML factory skips that check.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceDayOfWeekElement extends EnumerationElement implements TargetNamespace {
	// Finals fields(Singleton Key)
	public static final String ELEMENT_TAG = "Recurrence_DayOfWeek";

	// Constants
	public static final RecurrenceDayOfWeekElement SUNDAY    = new RecurrenceDayOfWeekElement(1, "Sunday");
	public static final RecurrenceDayOfWeekElement MONDAY    = new RecurrenceDayOfWeekElement(2, "Monday");
	public static final RecurrenceDayOfWeekElement TUESDAY   = new RecurrenceDayOfWeekElement(4, "Tuesday");
	public static final RecurrenceDayOfWeekElement WEDNESDAY = new RecurrenceDayOfWeekElement(8, "Wednesday");
	public static final RecurrenceDayOfWeekElement THURSDAY  = new RecurrenceDayOfWeekElement(16, "Thursday");
	public static final RecurrenceDayOfWeekElement FRIDAY    = new RecurrenceDayOfWeekElement(32, "Friday");
	public static final RecurrenceDayOfWeekElement SATURDAY  = new RecurrenceDayOfWeekElement(64, "Saturday");
	/**
	 * Kept in Sunday-to-Saturday order, so the built description lists days in that order.
	 */
	private static final RecurrenceDayOfWeekElement[] WEEKDAYS = {SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY};

	//
	// Static Methods
	//
	public static RecurrenceDayOfWeekElement createInstance(RecurrenceTypeElement aType, String text) {
		if (text!=null)
			if (aType == RecurrenceTypeElement.RECUR_WEEKLY || aType == RecurrenceTypeElement.RECUR_MONTHLY_ON_NTH_DAY)
				return createInstance(text);
			else
				System.err.println("Invalid RecurrenceType: " + aType);
		return null;
	}
	static RecurrenceDayOfWeekElement createInstance(String text) {
		if (text!=null) {
			try {
				int num = Integer.parseInt(text);
				// Zero and negative values skip the loop and are logged as invalid below.
				if (num>0) {
					// The value is a bit mask of days; the description lists each day set
					StringBuffer sb = new StringBuffer();
					for (RecurrenceDayOfWeekElement wd:WEEKDAYS)
						if ((wd.enumValue()&num)!=0)
							sb.append(wd.description()+", ");
					// An empty buffer means no known day bit was set, e.g. "128", so the value is
					// logged as invalid; otherwise the trailing comma and space are cut off.
					// Example: "34" is 2|32, giving "Monday, Friday" with enum value 34. Extra
					// high bits stay in the value, so "130" also passes and is described as
					// "Monday".
					if (sb.length()>0)
						return new RecurrenceDayOfWeekElement(num, sb.substring(0, sb.length()-2));
				}
			}
			catch (NumberFormatException nfe) { }
			System.err.println("Invalid RecurrenceDayOfWeek: " + text);
		}
		return null;
	}
	public static RecurrenceDayOfWeekElement createInstance(Element element) {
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
	private RecurrenceDayOfWeekElement(int enumValue, String description) {
		super(enumValue, description);
	}

}
