/*
 * Wraps a Tasks OrdinalDate value in a DateTimeElement, built from a string or from an element's
 * first child.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/** <b>Tasks.OrdinalDate</b>
 * <p>
 * OrdinalDate
 * </p>
 * <p>
 * This node defines how to create a <b>OrdinalDate</b> element.
 */
public final class OrdinalDateElement extends DateTimeElement implements TargetNamespace {

	private OrdinalDateElement(String value) {
		super(value);
	}


	public static OrdinalDateElement createInstance(String value) {
		// Null yields no element; every other string, the empty one included, goes to
		// DateTimeElement as it is.
		return (value != null) ? (new OrdinalDateElement(value)) : null;
	}


	public static OrdinalDateElement createInstance(Element element) {
		// Missing text becomes the empty string.
		return createInstance(element.getChildCount() > 0 ? ((String) element.getChild(0)) : "");
	}


	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}


	@Override
	public String tagName() {
		return "OrdinalDate";
	}

}
