/*
 * Text element for Redirect; its value is the element's text, kept as a string.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class RedirectElement extends StringElement implements
		TargetNamespace {

	public RedirectElement(String string) {
		super(string);
	}

	public static RedirectElement createInstance(Element element) {
		// A childless element gives an empty string rather than null; the first child is cast to
		// String.
		return new RedirectElement(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "Redirect";
	}
}
