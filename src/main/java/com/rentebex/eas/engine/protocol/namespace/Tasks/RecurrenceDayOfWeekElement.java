/*
 * Models a recurrence's day-of-week field as a seven-bit mask, with one bit per day from Sunday
 * (1) to Saturday (64). The constants name single days. createInstance parses a decimal mask and
 * builds a new instance whose description lists each day whose bit is set.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceDayOfWeekElement extends EnumerationElement implements TargetNamespace {

	public final static String ELEMENT_TAG = "RecurrenceDayOfWeek";
	
	public final static RecurrenceDayOfWeekElement SUNDAY    = new RecurrenceDayOfWeekElement( 1, "Sunday");
	public final static RecurrenceDayOfWeekElement MONDAY    = new RecurrenceDayOfWeekElement( 2, "Monday");
	public final static RecurrenceDayOfWeekElement TUESDAY   = new RecurrenceDayOfWeekElement( 4, "Tuesday");
	public final static RecurrenceDayOfWeekElement WEDNESDAY = new RecurrenceDayOfWeekElement( 8, "Wednesday");
	public final static RecurrenceDayOfWeekElement THURSDAY  = new RecurrenceDayOfWeekElement(16, "Thursday");
	public final static RecurrenceDayOfWeekElement FRIDAY    = new RecurrenceDayOfWeekElement(32, "Friday");
	public final static RecurrenceDayOfWeekElement SATURDAY  = new RecurrenceDayOfWeekElement(64, "Saturday");
	
	/**
	 * Fixed Sunday-to-Saturday order, which sets the order of the names in a built description.
	 */
	private final static RecurrenceDayOfWeekElement[] WEEKDAYS = 
		{ SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY };
			
	private RecurrenceDayOfWeekElement(int value, String description) {
		super(value, description);
	}
	
	public static RecurrenceDayOfWeekElement createInstance(String str) {

		if (str != null) {
			try {
				int weekdays = Integer.parseInt(str);
				// Zero and negative values are rejected here and fall through to the error
				// message.
				if (weekdays > 0) {
					// Describe the bit mask as a comma-separated list of day names
					StringBuffer sb = new StringBuffer();
					// For "42" (32+8+2) the loop appends Monday, Wednesday and Friday, each
					// followed by ", ".
					for (RecurrenceDayOfWeekElement weekDay: WEEKDAYS)
						if ((weekDay.enumValue() & weekdays) != 0)
							sb.append(weekDay.description() + ", ");
					// Empty when no bit from 1 to 64 is set, as with 128. Otherwise the trailing
					// ", " is cut, and the whole input mask becomes the value, high bits included.
					if (sb.length() > 0)
						return new RecurrenceDayOfWeekElement(weekdays, sb.substring(0, sb.length() - 2));
				}
			} catch (NumberFormatException ignored) {}
			
			// Reached for non-numeric text (the empty string included) and for masks with no day
			// bit. Null input skips the message and returns null.
			System.err.println("Invalid RecurrenceDayOfWeek: " + str);
		}
		return null;
	}
	
	public static RecurrenceDayOfWeekElement createInstance(Element element) {
		// An element with no children is passed on as "", which fails to parse and yields null.
		return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
	}
	
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
