/*
 * Represents the empty MoreAvailable marker element of the AirSync namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.EmptyElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class MoreAvailableElement extends EmptyElement implements
		TargetNamespace {

	private MoreAvailableElement() {
		super();
	}
	/**
	 * A new instance is created on every call, and it carries no value.
	 */
	public static MoreAvailableElement createInstance() {
		return new MoreAvailableElement();
	}
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "MoreAvailable";
	}

}
