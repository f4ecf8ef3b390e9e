/*
 * Holds the text of a To tag, the recipient string being resolved, built from the element's first
 * child, or from an empty string when the element has no children.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ToElement
extends StringElement
implements TargetNamespace {

	public ToElement(String value) { super(value); }

	public static ToElement createInstance(Element element) {
		return(new ToElement(element.getChildCount() > 0 ? (String) element.getChild(0) : ""));
	}

	public Namespace targetNamespace() { return(TARGET_NAMESPACE); }

	public String tagName() { return("To"); }
}
