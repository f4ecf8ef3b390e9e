/*
 * Represents the Enabled enumeration as two shared instances, FALSE for 0 and TRUE for 1. Parsed
 * values are mapped onto these, so callers receive one of the two constants or null.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class EnabledElement extends EnumerationElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Enabled";

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	private EnabledElement(int index, String comment) {
		super(index, comment);
	}

	private EnabledElement(String index, String comment) {
		this(Integer.parseInt(index), comment);
	}

	private EnabledElement(int index) {
		super(index, null);
	}

	/**
	 * Any other index, e.g. 2, is written to standard error and gives null.
	 */
	private static EnabledElement getInstance(int index) {
		EnabledElement instance;
		switch (index) {
		case 0:
			instance = FALSE;
			break;
		case 1:
			instance = TRUE;
			break;
		default:
			instance = null;
			System.err.println("Unknown Enabled: " + index);
		}
		return instance;
	}
	static EnabledElement getInstance(String s) {
		return getInstance(Integer.parseInt(s));
	}
	public static EnabledElement createInstance(Element e) {
		// Empty content passes an empty string, which makes Integer.parseInt throw
		// NumberFormatException instead of returning null.
		return getInstance((e.getChildCount() > 0) ? (String)e.getChild(0) : "");
	}

	public static final EnabledElement FALSE = new EnabledElement(0, "No OOF message is sent while the sending user is OOF.");
	public static final EnabledElement TRUE = new EnabledElement(1, "An OOF message is sent while the sending user is OOF.");
}
