/*
 * Wraps the RecurrenceDeadOccur flag as a boolean element, parsed from a decimal string or from an
 * element's first text child.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceDeadOccurElement extends BooleanElement implements TargetNamespace {

	public final static String ELEMENT_TAG = "RecurrenceDeadOccur";
	
	private RecurrenceDeadOccurElement(boolean value) {
		super(value);		
	}
	
	public static RecurrenceDeadOccurElement createInstance (String str) {
		
		if (str != null) {
			try {
				// Any nonzero integer maps to true, negatives included. Only a value that parses
				// to 0, such as "0" or "00", gives false.
				return new RecurrenceDeadOccurElement(Integer.parseInt(str) != 0);
			} catch (NumberFormatException ignored) {}
			
			// Printed for non-numeric text, including the "" passed for an empty element. Null
			// input returns null without a message.
			System.err.println("Invalid RecurrenceDeadOccur: " + str);
		}
		return null;		
	}
	
	public static RecurrenceDeadOccurElement createInstance (Element element) {
		return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
	}


	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
