/*
 * Wraps the ModifyRecipientsAllowed flag of the RightsManagement namespace as a boolean element.
 * It decodes numeric text from parsed kXML nodes and contributes to request XML only when the
 * protocol version is EAS_14_1 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ModifyRecipientsAllowedElement extends BooleanElement implements TargetNamespace {
	public static final String		ELEMENT_TAG	= "ModifyRecipientsAllowed";

	public static ModifyRecipientsAllowedElement createInstance(boolean value) {
		return new ModifyRecipientsAllowedElement(value);
	}

	public static ModifyRecipientsAllowedElement createInstance(String valueStr) {
		try {
			// Zero is the only value read as false, so "1" or "5" give true. Null input or text
			// that is not an integer gives null.
			return (valueStr != null ? new ModifyRecipientsAllowedElement(Integer.parseInt(valueStr) != 0) : null);
		}
		catch (NumberFormatException e) {
			System.err.println("Invalid value: " + valueStr);
		}
		return null;
	}
	
	/**
	 * The cast assumes the first child is text. With no children the empty string fails parsing,
	 * so callers must handle a null result.
	 */
	public static ModifyRecipientsAllowedElement createInstance(Element domElement) {
		String valueStr = "";
		if (domElement.getChildCount() > 0) {
			valueStr = (String) domElement.getChild(0);
		}
		return ModifyRecipientsAllowedElement.createInstance(valueStr);
	}
	
	private ModifyRecipientsAllowedElement(boolean value) {
		super(value);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer buffer, 
			Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement parent) {
		if (version.compareTo(EASVersion.EAS_14_1) >= 0) {
			return super.makeupRequestXML(buffer, defaultNamespace, declaredNamespace, version, parent);
		}
		else {
			return buffer;
		}
	}
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ModifyRecipientsAllowedElement.ELEMENT_TAG;
	}
}
