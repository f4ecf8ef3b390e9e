package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * The properties the client supports for a collection, sent with its first Sync; each is an
 * element of the collection's class.
 */
public final class SupportedElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Supported";

	public SupportedElement(BaseElement[] properties) {
		addChild(properties);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
