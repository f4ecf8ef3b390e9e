/*
 * Holds the IMEI string from the element's first text child, using an empty string for an empty
 * element, so parsing never returns null.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class IMEIElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "IMEI";

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public IMEIElement(String os) {
		super(os);
	}

	public static IMEIElement createInstance(Element e) {
		return new IMEIElement((e.getChildCount() > 0) ? (String)e.getChild(0) : "");
	}

}
