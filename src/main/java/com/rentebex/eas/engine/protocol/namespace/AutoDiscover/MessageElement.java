/*
 * Text element for an AutoDiscover Message, either parsed from a DOM element's first child or
 * built from a string.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class MessageElement extends StringElement implements
		TargetNamespace {

	public MessageElement(String string) {
		super(string);
	}

	public static MessageElement createInstance(Element element) {
		// A childless element yields an empty string, not null; the first child is cast to String.
		return new MessageElement(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "Message";
	}
}
