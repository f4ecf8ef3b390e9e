/*
 * Wraps the RecurrenceOccurrences count as an integer element, parsed from a decimal string or
 * from an element's first text child.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceOccurrencesElement extends IntegerElement implements TargetNamespace {

	public final static String ELEMENT_TAG = "RecurrenceOccurrences";
	
	/**
	 * Public, unlike the other constructors in this package, so callers can also build one
	 * straight from an int.
	 */
	public RecurrenceOccurrencesElement(int value) {
		super(value);
	}
	
	public static RecurrenceOccurrencesElement createInstance (String str) {
		
		if (str != null) {
			try {
				// Any int is accepted, including 0. A non-null result is what RecurrenceElement
				// treats as "occurrences given".
				return new RecurrenceOccurrencesElement(Integer.parseInt(str));
			} catch (NumberFormatException ignored) {}
			
			// Printed for non-numeric text or the "" used for an empty element. Null input returns
			// null silently.
			System.err.println("Invalid RecurrenceOccurrences: " + str);
		}
		return null;		
	}
	
	public static RecurrenceOccurrencesElement createInstance (Element element) {
		return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
	}
	
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }

}
