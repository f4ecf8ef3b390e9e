/*
 * Parses and serialises the ExportAllowed flag of the RightsManagement namespace. Numeric text
 * from a kXML node becomes a boolean, and the element is appended to request XML only when the
 * version is EAS_14_1 or newer.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ExportAllowedElement extends BooleanElement implements TargetNamespace {
	public static final String		ELEMENT_TAG	= "ExportAllowed";

	public static ExportAllowedElement createInstance(boolean value) {
		return new ExportAllowedElement(value);
	}

	public static ExportAllowedElement createInstance(String valueStr) {
		try {
			// Null input returns null; otherwise "0" maps to false and any other integer, for
			// example "-1", maps to true.
			return (valueStr != null ? new ExportAllowedElement(Integer.parseInt(valueStr) != 0) : null);
		}
		catch (NumberFormatException e) {
			System.err.println("Invalid value: " + valueStr);
		}
		return null;
	}
	
	public static ExportAllowedElement createInstance(Element domElement) {
		String valueStr = "";
		if (domElement.getChildCount() > 0) {
			valueStr = (String) domElement.getChild(0);
		}
		return ExportAllowedElement.createInstance(valueStr);
	}
	
	private ExportAllowedElement(boolean value) {
		super(value);
	}
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer buffer, 
			Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement parent) {
		// Versions before EAS_14_1 get the buffer back with nothing appended.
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
		return ExportAllowedElement.ELEMENT_TAG;
	}
}
