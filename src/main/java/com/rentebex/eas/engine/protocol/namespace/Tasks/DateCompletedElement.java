/*
 * Wraps a Tasks DateCompleted value in a DateTimeElement, built from a string or from an element's
 * first child.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/** <b>Tasks.DateCompleted</b>
 * <p>
 * DateCompleted
 * </p>
 * <p>
 * This node defines how to create a <b>DateCompleted</b> element.
 */
public final class DateCompletedElement extends DateTimeElement implements TargetNamespace {

	private DateCompletedElement(String value) {
		super(value);
	}


	public static DateCompletedElement createInstance(String value) {
		// Null input gives null; any other string goes to the DateTimeElement constructor as it
		// is.
		return (value != null) ? (new DateCompletedElement(value)) : null;
	}


	public static DateCompletedElement createInstance(Element element) {
		// No children means an empty string is handed on.
		return createInstance(element.getChildCount() > 0 ? ((String) element.getChild(0)) : "");
	}


	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}


	@Override
	public String tagName() {
		return "DateCompleted";
	}

}
