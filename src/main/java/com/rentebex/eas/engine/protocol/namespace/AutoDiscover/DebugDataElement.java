/*
 * Text element for DebugData; the factory copies the first child text of a parsed DOM element, and
 * the constructor builds one directly.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class DebugDataElement extends StringElement implements
		TargetNamespace {

	public DebugDataElement(String string) {
		super(string);
	}

	public static DebugDataElement createInstance(Element element) {
		// No children gives an empty string, never null; the first child is cast to String.
		return new DebugDataElement(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "DebugData";
	}
}
