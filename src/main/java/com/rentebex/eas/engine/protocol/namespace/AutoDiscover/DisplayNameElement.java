/*
 * Text element for DisplayName; the factory copies the first child text of a parsed DOM element,
 * and the constructor builds one directly.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class DisplayNameElement extends StringElement implements
		TargetNamespace {

	public DisplayNameElement(String string) {
		super(string);
	}

	public static DisplayNameElement createInstance(Element element) {
		// A childless element produces an empty-string value, not null; the first child is cast to
		// String.
		return new DisplayNameElement(
				element.getChildCount() > 0 ? (String) element.getChild(0)
						: "");
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "DisplayName";
	}
}
