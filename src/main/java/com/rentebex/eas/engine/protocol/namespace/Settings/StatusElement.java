/*
 * An integer Status in the Settings namespace, built directly from an int; inside SettingsElement
 * and UserInformationElement the nested classes named StatusElement shadow this one.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class StatusElement extends IntegerElement implements TargetNamespace {

	public StatusElement(int value) {
		super(value);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "Status";
	}

}
