/*
 * Holds an EndTime date-time value parsed from the element's text, using an empty string when the
 * element has no content.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class EndTimeElement extends DateTimeElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "EndTime";

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public EndTimeElement(String htmlMessage) {
		super(htmlMessage);
	}

	/**
	 * Reads only the first child, cast to String; any further children are ignored.
	 */
	public static EndTimeElement createInstance(Element e) {
		return new EndTimeElement((e.getChildCount() > 0) ? (String)e.getChild(0) : "");
	}

}
