/*
 * Holds a parent id string under the ParentId tag. createInstance reads the first child as text
 * and gives an empty value for a childless element.
 */
package com.rentebex.eas.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ParentIdElement
extends StringElement
implements TargetNamespace {

	public ParentIdElement(
			final String value) {
		super(value);
	}

	public static ParentIdElement createInstance(
			final Element element) {
		return new ParentIdElement(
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

	
	/**
	 * One shared instance with value "0", created once when the class loads and reused by every
	 * reference.
	 */
	public static final ParentIdElement		ROOT_FOLDER_PARENT_ID	= new ParentIdElement("0");
	public static final String					ELEMENT_TAG = "ParentId";
}
