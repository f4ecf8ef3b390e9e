/*
 * Wraps the RecurrenceRegenerate flag as a boolean element, parsed from a decimal string or from
 * an element's first text child.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceRegenerateElement extends BooleanElement implements TargetNamespace {

	public final static String ELEMENT_TAG = "RecurrenceRegenerate";
	
	private RecurrenceRegenerateElement(boolean value) {
		super(value);
	}
	
	public static RecurrenceRegenerateElement createInstance (String str) {
		
		if (str != null) {
			try {
				// Any nonzero integer maps to true, negatives included. Only a value that parses
				// to 0, such as "0" or "00", gives false.
				return new RecurrenceRegenerateElement(Integer.parseInt(str) != 0);
			} catch (NumberFormatException ignored) {}
			
			// Printed for non-numeric text, including the "" passed for an empty element. Null
			// input returns null without a message.
			System.err.println("Invalid RecurrenceRegenerate: " + str);
		}
		return null;		
	}
	
	public static RecurrenceRegenerateElement createInstance (Element element) {
		return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
	}
	
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
