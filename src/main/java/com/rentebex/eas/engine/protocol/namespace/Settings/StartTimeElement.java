/*
 * Wraps a Settings StartTime value in a DateTimeElement; createInstance uses the element's first
 * child as the text, or an empty string when the element has no children.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StartTimeElement extends DateTimeElement implements TargetNamespace {

	public StartTimeElement(String value) {
		super(value);
	}


	public static StartTimeElement createInstance(Element element) {
		return new StartTimeElement(element.getChildCount() > 0 ? ((String) element.getChild(0)) : "");
	}


	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}


	@Override
	public String tagName() {
		return "StartTime";
	}

}
