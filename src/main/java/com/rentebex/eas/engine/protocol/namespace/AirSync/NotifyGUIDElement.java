/*
 * Holds a NotifyGUID string in the AirSync namespace. The shown constructor always starts with a
 * null value.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

public final class NotifyGUIDElement extends StringElement implements
		TargetNamespace {
	protected NotifyGUIDElement() {
		super(null);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "NotifyGUID";
	}

}
