/*
 * Text element for an e-mail address, written under the tag name "EMailAddress", either parsed
 * from a DOM element or built from a string.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class EmailAddressElement extends StringElement implements
		TargetNamespace {

	public EmailAddressElement(String string) {
		super(string);
	}

	public static EmailAddressElement createInstance(Element element) {
		// A childless element yields an empty string, never null; the first child is cast to
		// String.
		return new EmailAddressElement(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "EMailAddress";
	}
}
