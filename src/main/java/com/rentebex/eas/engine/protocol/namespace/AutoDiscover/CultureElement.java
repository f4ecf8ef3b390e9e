/*
 * Text element for the Culture value; the factory copies the element's first child text, which the
 * constructor takes as is.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class CultureElement extends StringElement implements
		TargetNamespace {

	public CultureElement(String string) {
		super(string);
	}

	public static CultureElement createInstance(Element element) {
		// A childless element yields an empty-string value rather than null, unlike the numeric
		// parsers in AirSyncBase.
		return new CultureElement(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "Culture";
	}
}
