/*
 * Models the ForwardAllowed flag of the RightsManagement namespace. Instances come only from the
 * static factories, which accept a boolean, numeric text or a kXML node, and the request writer
 * skips the element before EAS_14_1.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ForwardAllowedElement extends BooleanElement implements TargetNamespace {
	public static final String		ELEMENT_TAG	= "ForwardAllowed";

	public static ForwardAllowedElement createInstance(boolean value) {
		return new ForwardAllowedElement(value);
	}

	public static ForwardAllowedElement createInstance(String valueStr) {
		try {
			// Parsing goes through Integer.parseInt, so "00" is false and "+1" is true. A value
			// beyond int range such as "3000000000" throws and yields null.
			return (valueStr != null ? new ForwardAllowedElement(Integer.parseInt(valueStr) != 0) : null);
		}
		catch (NumberFormatException e) {
			System.err.println("Invalid value: " + valueStr);
		}
		return null;
	}

	public static ForwardAllowedElement createInstance(Element domElement) {
		String valueStr = "";
		if (domElement.getChildCount() > 0) {
			valueStr = (String) domElement.getChild(0);
		}
		return ForwardAllowedElement.createInstance(valueStr);
	}
	
	private ForwardAllowedElement(boolean value) {
		super(value);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer buffer, 
			Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement parent) {
		// The superclass writes the element only when the version compares at or above EAS_14_1;
		// otherwise the caller's buffer is returned as is.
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
		return ForwardAllowedElement.ELEMENT_TAG;
	}
}
