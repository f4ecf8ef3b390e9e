/*
 * Holds an integer count parsed from element text. Text that cannot be parsed is reported on
 * standard error instead of throwing.
 */
package com.rentebex.eas.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class CountElement
extends IntegerElement
implements
	TargetNamespace {

	public CountElement(
			final int value) {
		super(value);
	}
	
	/**
	 * Null gives null. Text rejected by Integer.parseInt, such as "3x", is printed to standard
	 * error and also gives null, so callers must handle a missing count.
	 */
	private static CountElement createInstance(
			final String value) {
		CountElement countElement = null;
		if (value != null) {
			try {
				countElement = new CountElement(Integer.parseInt(value));
			} catch (NumberFormatException e) {
				System.err.println("Invalid Count: " + value);
			}
		}
		return countElement;
	}
	
	public static CountElement createInstance(
			final Element element) {
		// An element without children passes an empty string, which parseInt rejects, so the
		// result is null.
		return CountElement.createInstance(
				(element.getChildCount() > 0) ? (String) element.getChild(0) : "");
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	public static final String ELEMENT_TAG = "Count";
}
