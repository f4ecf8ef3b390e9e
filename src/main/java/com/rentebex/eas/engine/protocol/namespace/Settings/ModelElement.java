/*
 * Holds the device Model string from the element's first text child, using an empty string when
 * the element has no content, so parsing never returns null.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ModelElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Model";
	
	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public ModelElement(String model) {
		super(model);
	}

	public static ModelElement createInstance(Element e) {
		return new ModelElement((e.getChildCount() > 0) ? (String)e.getChild(0) : "");
	}

}
