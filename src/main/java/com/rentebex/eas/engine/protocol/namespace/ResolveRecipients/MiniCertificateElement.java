/*
 * Holds the text of a MiniCertificate tag as a string element, built from the element's first
 * child, or from an empty string when the element has no children.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class MiniCertificateElement
extends StringElement
implements TargetNamespace {

	MiniCertificateElement(String value) { super(value); }

	public static MiniCertificateElement createInstance(Element element) {
		return(new MiniCertificateElement(element.getChildCount() > 0 ? (String) element.getChild(0) : ""));
	}

	public Namespace targetNamespace() { return(TARGET_NAMESPACE); }

	public String tagName() { return("MiniCertificate"); }
}
