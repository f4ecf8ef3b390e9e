/*
 * Holds an out-of-office body format, sharing the TEXT and HTML instances and keeping any other
 * value in an instance of its own.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Format of an out-of-office message: Text or HTML.
 */
public final class BodyTypeElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "BodyType";

	public static final BodyTypeElement TEXT = new BodyTypeElement("Text");
	public static final BodyTypeElement HTML = new BodyTypeElement("HTML");

	/**
	 * Private, so new values come only from the constants and createInstance.
	 */
	private BodyTypeElement(String value) {
		super(value);
	}

	/** Matches the constants case-insensitively; other text is kept as given. */
	public static BodyTypeElement createInstance(Element e) {
		String v = (e.getChildCount() > 0) ? (String) e.getChild(0) : "";
		// The text is not trimmed: "html" returns the shared HTML instance, while " HTML" or an
		// empty element gives a new instance holding that text.
		if (v.equalsIgnoreCase(TEXT.value())) return TEXT;
		if (v.equalsIgnoreCase(HTML.value())) return HTML;
		return new BodyTypeElement(v);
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
