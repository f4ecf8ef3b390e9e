/*
 * Holds a server id string under the ServerId tag. The add, delete, folder and folder-operation
 * elements of this package use it as a child.
 */
package com.rentebex.eas.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ServerIdElement
extends StringElement
implements TargetNamespace {

	public ServerIdElement(
			final String	value) {
		super(value);
	}

	public static ServerIdElement createInstance(
			final Element element) {
		// A childless element gives an empty id, never null. A first child that is not text throws
		// ClassCastException.
		return new ServerIdElement(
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

	public static final String ELEMENT_TAG = "ServerId";
}
