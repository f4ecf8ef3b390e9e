/*
 * Holds the text of a DisplayName tag as a string element, built from the element's first child,
 * or from an empty string when the element has no children.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class DisplayNameElement
extends StringElement
implements TargetNamespace {

	public DisplayNameElement(String value) { super(value); }

	public static DisplayNameElement createInstance(Element element) {
		return(new DisplayNameElement(element.getChildCount() > 0 ? (String) element.getChild(0) : ""));
	}

	public Namespace targetNamespace() { return(TARGET_NAMESPACE); }

	public String tagName() { return("DisplayName"); }
}
