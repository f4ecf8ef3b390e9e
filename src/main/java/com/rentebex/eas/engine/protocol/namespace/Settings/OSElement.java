/*
 * Holds the OS string from the element's first text child, using an empty string when the element
 * has no content, so parsing never returns null.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class OSElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "OS";
	
	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public OSElement(String os) {
		super(os);
	}

	public static OSElement createInstance(Element e) {
		return new OSElement((e.getChildCount() > 0) ? (String)e.getChild(0) : "");
	}
}
