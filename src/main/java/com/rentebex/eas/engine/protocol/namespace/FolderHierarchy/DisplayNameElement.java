/*
 * Holds a text value under the DisplayName tag in the folder-hierarchy namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class DisplayNameElement
extends StringElement
implements TargetNamespace {

	public DisplayNameElement(
			final String value) {
		super(value);
	}
	
	public static DisplayNameElement createInstance(
			final Element element) {
		// Never returns null: a childless element yields an empty value. A first child that is not
		// a String throws ClassCastException.
		return new DisplayNameElement(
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

	public static final String ELEMENT_TAG = "DisplayName";
}
