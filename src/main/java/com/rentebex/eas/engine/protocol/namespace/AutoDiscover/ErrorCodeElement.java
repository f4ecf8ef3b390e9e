/*
 * Text element for ErrorCode; the value is kept as a string, not parsed as a number.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ErrorCodeElement extends StringElement implements
		TargetNamespace {

	public ErrorCodeElement(String string) {
		super(string);
	}

	public static ErrorCodeElement createInstance(Element element) {
		// No children gives an empty string rather than null; the first child is cast to String.
		return new ErrorCodeElement(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "ErrorCode";
	}
}
