/*
 * Wraps a Tasks DueDate value in a DateTimeElement, built from a string or from an element's first
 * child.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/** <b>Tasks.DueDate</b>
 * <p>
 * DueDate
 * </p>
 * <p>
 * This node defines how to create a <b>DueDate</b> element.
 */
public final class DueDateElement extends DateTimeElement implements TargetNamespace {

	private DueDateElement(String value) {
		super(value);
	}


	public static DueDateElement createInstance(String value) {
		// Null yields null; other strings are passed through to DateTimeElement unchanged.
		return (value != null) ? (new DueDateElement(value)) : null;
	}


	public static DueDateElement createInstance(Element element) {
		// An element without children gives a DueDate holding the empty string.
		return createInstance(element.getChildCount() > 0 ? ((String) element.getChild(0)) : "");
	}


	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}


	@Override
	public String tagName() {
		return "DueDate";
	}

}
