/*
 * Holds the OSLanguage string from the element's first text child, using an empty string when the
 * element is empty, so parsing never returns null.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class OSLanguageElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "OSLanguage";

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public OSLanguageElement(String osLanguage) {
		super(osLanguage);
	}

	public static OSLanguageElement createInstance(Element e) {
		return new OSLanguageElement((e.getChildCount() > 0) ? (String)e.getChild(0) : "");
	}
}
