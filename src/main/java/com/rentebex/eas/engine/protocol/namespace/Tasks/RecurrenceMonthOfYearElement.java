/*
 * Wraps the RecurrenceMonthOfYear number as an integer element, parsed from a decimal string or
 * from an element's first text child.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceMonthOfYearElement extends IntegerElement implements TargetNamespace {

	public final static String ELEMENT_TAG = "RecurrenceMonthOfYear";
	
	private RecurrenceMonthOfYearElement(int value) {		
		super(value);
	}
	
	public static RecurrenceMonthOfYearElement createInstance(String str) {
		
		if (str != null) {
			try {
				// No range check is made: "13" or "-1" builds an instance just as "6" does.
				return new RecurrenceMonthOfYearElement(Integer.parseInt(str));
			} catch (NumberFormatException ignored) {}
			
			// Printed for non-numeric text, including the "" passed for an empty element. Null
			// input returns null without a message.
			System.err.println("Invalid RecurrenceMonthOfYear: " + str);
		}
		return null;		
	}
	
	public static RecurrenceMonthOfYearElement createInstance (Element element) {
		return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
	}

	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
	
}
