/*
 * Maps the numeric out-of-office state to one of three shared instances, so parsed states can be
 * compared by identity with DISABLED, GLOBAL and TIME_BASED.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Out-of-office state: off, on, or on between StartTime and EndTime.
 */
public final class OofStateElement extends EnumerationElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "OofState";

	public static final OofStateElement DISABLED = new OofStateElement(0, "Disabled.");
	public static final OofStateElement GLOBAL = new OofStateElement(1, "Global.");
	public static final OofStateElement TIME_BASED = new OofStateElement(2, "Time based.");

	private OofStateElement(int value, String description) {
		super(value, description);
	}

	/** Unknown codes give null. */
	public static OofStateElement getInstance(int value) {
		// Codes 0, 1 and 2 map to the constants; any other code, such as 3, is written to standard
		// error and gives null.
		switch (value) {
			case 0: return DISABLED;
			case 1: return GLOBAL;
			case 2: return TIME_BASED;
			default:
				System.err.println("Unknown OofState: " + value);
				return null;
		}
	}

	public static OofStateElement createInstance(Element e) {
		try {
			// Trimmed text " 2 " gives TIME_BASED; an empty element or non-numeric text throws
			// NumberFormatException here and yields null without the error message.
			return getInstance(Integer.parseInt(((e.getChildCount() > 0) ? (String) e.getChild(0) : "").trim()));
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
}
