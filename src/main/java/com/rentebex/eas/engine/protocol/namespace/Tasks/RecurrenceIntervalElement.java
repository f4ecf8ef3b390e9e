/*
 * Wraps the RecurrenceInterval count as an integer element, parsed from a decimal string or from
 * an element's first text child.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceIntervalElement extends IntegerElement implements TargetNamespace {

	public final static String ELEMENT_TAG = "RecurrenceInterval";
	
	private RecurrenceIntervalElement(int value) {	
		super(value);
	}
	
	public static RecurrenceIntervalElement createInstance(String str) {
		
		if (str != null) {
			try {
				// Any int is accepted, zero and negatives included. RecurrenceElement's string
				// factory needs this result to be non-null.
				return new RecurrenceIntervalElement(Integer.parseInt(str));
			} catch (NumberFormatException ignored) {}
			
			// Printed for non-numeric text or the "" used for an empty element. Null input returns
			// null silently.
			System.err.println("Invalid RecurrenceInterval: " + str);
		}
		return null;		
	}
	
	public static RecurrenceIntervalElement createInstance(Element element) {
		return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
	}
	
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
