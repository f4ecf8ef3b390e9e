/*
 * Represents the Truncated flag by presence alone: a truncated body gets an empty element, and
 * anything else gets null. So a null reference is how callers see "not truncated".
 */
package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.namespace.EmptyElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class TruncatedElement extends EmptyElement implements
		TargetNamespace {

	private TruncatedElement() {
	}

	/**
	 * Any nonzero integer counts as truncated, so "1" or "-3" gives a new instance and "0" gives
	 * null. Unparsable text prints a message and also returns null.
	 */
	private static TruncatedElement createInstance(String string) {
		if (string != null) {
			try {
				return (Integer.parseInt(string) != 0 ? new TruncatedElement()
						: null);
			} catch (NumberFormatException e) {
				System.err.println("Invalid Truncated: (default Not Truncated)"
						+ string);
			}
		}
		return null;
	}

	/** True gives an instance, false gives null. */
	public static TruncatedElement createInstance(boolean truncated) {
		return truncated ? new TruncatedElement() : null;
	}

	public static TruncatedElement createInstance(Element element) {
		// A childless element passes the empty string, which takes the parse-failure path and
		// returns null.
		return createInstance((element.getChildCount() > 0 ? (String) element
				.getChild(0) : ""));
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "Truncated";
	}
}
