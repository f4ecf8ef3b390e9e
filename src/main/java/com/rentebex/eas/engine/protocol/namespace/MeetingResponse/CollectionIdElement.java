/*
 * Wraps a collection id as the CollectionId tag of the MeetingResponse namespace, built from a
 * caller's string when a Request is composed.
 */
package com.rentebex.eas.engine.protocol.namespace.MeetingResponse;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

public final class CollectionIdElement extends StringElement implements TargetNamespace {

	public CollectionIdElement(String id) {
		super(id);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "CollectionId";
	}
}
