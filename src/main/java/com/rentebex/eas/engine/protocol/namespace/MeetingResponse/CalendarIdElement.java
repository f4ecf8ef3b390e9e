/*
 * Holds the calendar id text carried in a CalId tag of the MeetingResponse namespace, built from a
 * parsed kxml2 element.
 */
package com.rentebex.eas.engine.protocol.namespace.MeetingResponse;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class CalendarIdElement extends StringElement implements TargetNamespace {

	CalendarIdElement(String id) {
		super(id);
	}

	/**
	 * The first child is read as the text content, and an element with no children gives an empty
	 * id rather than null.
	 */
	static public CalendarIdElement createInstance(Element root) {
		// check if the value node exists
		String id = root.getChildCount() > 0 ? (String) root.getChild(0) : "";
		return new CalendarIdElement(id);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "CalId";
	}

}
