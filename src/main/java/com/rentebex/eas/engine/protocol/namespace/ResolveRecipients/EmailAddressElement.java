/*
 * Holds the text of an EmailAddress tag as a string element, built from the element's first child,
 * or from an empty string when the element has no children.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class EmailAddressElement
extends StringElement
implements TargetNamespace {

	public EmailAddressElement(String value) { super(value); }

	public static EmailAddressElement createInstance(Element element) {
		return(new EmailAddressElement(element.getChildCount() > 0 ? (String) element.getChild(0) : ""));
	}

	public Namespace targetNamespace() { return(TARGET_NAMESPACE); }

	public String tagName() { return("EmailAddress"); }
}
