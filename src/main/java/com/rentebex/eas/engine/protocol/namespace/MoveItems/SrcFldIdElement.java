/*
 * Wraps the source folder id as the SrcFldId tag of a MoveItems Move request, built from a
 * caller-supplied string.
 */
package com.rentebex.eas.engine.protocol.namespace.MoveItems;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

public final class SrcFldIdElement extends StringElement implements
		TargetNamespace {

	public SrcFldIdElement(String id) {
		super(id);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "SrcFldId";
	}

}
