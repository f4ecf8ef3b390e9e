/*
 * Holds the FriendlyName string taken from the element's first child, substituting an empty string
 * when the element is empty, so parsing never yields null.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class FriendlyNameElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "FriendlyName";

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public FriendlyNameElement(String htmlMessage) {
		super(htmlMessage);
	}

	/**
	 * The first child is cast to String, so the element's content is expected to begin with a text
	 * node.
	 */
	public static FriendlyNameElement createInstance(Element e) {
		return new FriendlyNameElement((e.getChildCount() > 0) ? (String)e.getChild(0) : "");
	}

}
