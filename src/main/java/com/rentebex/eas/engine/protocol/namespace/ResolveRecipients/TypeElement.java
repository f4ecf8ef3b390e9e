/*
 * Wraps the integer from a Type tag and builds it from a parsed element, returning null instead of
 * throwing when the text is not a number.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class TypeElement
extends IntegerElement
implements TargetNamespace {

	public TypeElement(int value) {
		super(value);
	}

	/**
	 * Parses the text as a decimal int. On NumberFormatException, for example with "" from an
	 * empty element, it prints the text to standard error and returns null.
	 */
	private static TypeElement createInstance(String value) {
		if (value != null) {
			try {
				return(new TypeElement(Integer.parseInt(value)));
			} catch (NumberFormatException ex) {
			  System.err.println("Invalid Type: " + value);
			}
		}
		return(null);
	}

	public static TypeElement createInstance(Element element) {
		return(createInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : ""));
	}

	public Namespace targetNamespace() { return(TARGET_NAMESPACE); }

	public String tagName() { return("Type"); }
}
