/*
 * Holds a recurrence day of month as an integer element, accepting 1 to 31 or 127. The value 127
 * is always returned as the shared LAST_DAY_OF_MONTH instance. The public text factory checks the
 * recurrence type and then hands off to the package-private parser, which the XML factory calls
 * directly without that check.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceDayOfMonthElement extends IntegerElement implements TargetNamespace {
	// Finals fields(Singleton Key)
	public static final String ELEMENT_TAG = "Recurrence_DayOfMonth";

	// Constants
	public static final RecurrenceDayOfMonthElement LAST_DAY_OF_MONTH = new RecurrenceDayOfMonthElement(127);

	//
	// Static Methods
	//
	public static RecurrenceDayOfMonthElement createInstance(RecurrenceTypeElement aType, String text) {
		// Only monthly and yearly recurrences carry a day of month; any other type is logged and
		// gives null, as does null text.
		if (text!=null)
			if (aType == RecurrenceTypeElement.RECUR_MONTHLY || aType == RecurrenceTypeElement.RECUR_YEARLY)
				return createInstance(text);
			else
				System.err.println("Invalid RecurrenceType: " + aType);
		return null;
	}
	static RecurrenceDayOfMonthElement createInstance(String text) {
		if (text!=null) {
			try {
				int num = Integer.parseInt(text);
				// For example, "15" gives a new instance and "127" the shared constant, while "0",
				// "32" or "abc" fall through to the log line and null.
				if (1 <= num && num <=31)
					return new RecurrenceDayOfMonthElement(num);
				else if (num == 127)
					return LAST_DAY_OF_MONTH;
			}
			catch (NumberFormatException nfe) { }
			System.err.println("Invalid RecurrenceDayOfMonth: " + text);
		}
		return null;
	}
	public static RecurrenceDayOfMonthElement createInstance(Element element) {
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
	private RecurrenceDayOfMonthElement(int num) {
		super(num);
	}

}
