/*
 * Represents the RemoveRightsManagementProtection element of the RightsManagement namespace, which
 * carries no value. It is created only through createInstance and written into request XML only
 * when the version is EAS_14_1 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.EmptyElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class RemoveRightsManagementProtectionElement extends EmptyElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "RemoveRightsManagementProtection";

	/**
	 * Each call returns a new instance.
	 */
	public static RemoveRightsManagementProtectionElement createInstance() {
		return new RemoveRightsManagementProtectionElement();
	}
	
	
	private RemoveRightsManagementProtectionElement() {
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer xmlBuf, 
			Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement parent) {
		// For earlier versions the buffer is returned unchanged, so the marker never reaches the
		// request.
		if (version.compareTo(EASVersion.EAS_14_1) >= 0) {
			return super.makeupRequestXML(xmlBuf, defaultNamespace, declaredNamespace, version, parent);
		}
		else {
			return xmlBuf;
		}
	}
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return RemoveRightsManagementProtectionElement.ELEMENT_TAG;
	}
}
