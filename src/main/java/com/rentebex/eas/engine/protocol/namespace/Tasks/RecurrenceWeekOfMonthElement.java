/*
 * Wraps the RecurrenceWeekOfMonth number as an integer element, parsed from a decimal string or
 * from an element's first text child.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceWeekOfMonthElement extends IntegerElement implements TargetNamespace {

	public final static String ELEMENT_TAG = "RecurrenceWeekOfMonth";
	
	private RecurrenceWeekOfMonthElement(int value) {
		super(value);
	}
	
	public static RecurrenceWeekOfMonthElement createInstance (String str) {
		
		if (str != null) {
			try {
				// No range check is made: "0", "9" or a negative number builds an instance just as
				// "2" does.
				return new RecurrenceWeekOfMonthElement(Integer.parseInt(str));
			} catch (NumberFormatException ignored) {}
			
			// Printed for non-numeric text, including the "" passed for an empty element. Null
			// input returns null without a message.
			System.err.println("Invalid RecurrenceWeekOfMonth: " + str);
		}
		return null;		
	}
	
	public static RecurrenceWeekOfMonthElement createInstance (Element element) {
		return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
	}
	
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
