/*
 * Represents the ExtractAllowed flag of the RightsManagement namespace. It turns numeric text from
 * a parsed kXML node into a boolean and writes it to request XML only for EAS_14_1 and later
 * versions.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ExtractAllowedElement extends BooleanElement implements TargetNamespace {
	public static final String		ELEMENT_TAG	= "ExtractAllowed";

	public static ExtractAllowedElement createInstance(boolean value) {
		return new ExtractAllowedElement(value);
	}
	
	/**
	 * Returns null for null or non-numeric text, and a true flag for every integer except 0. For
	 * instance, " 1" with a leading space fails to parse and yields null.
	 */
	public static ExtractAllowedElement createInstance(String valueStr) {
		try {
			return (valueStr != null ? new ExtractAllowedElement(Integer.parseInt(valueStr) != 0) : null);
		}
		catch (NumberFormatException e) {
			System.err.println("Invalid value: " + valueStr);
		}
		return null;
	}
	
	/**
	 * Only the first child is read; an element without children produces "" and therefore null.
	 */
	public static ExtractAllowedElement createInstance(Element domElement) {
		String valueStr = "";
		if (domElement.getChildCount() > 0) {
			valueStr = (String) domElement.getChild(0);
		}
		return ExtractAllowedElement.createInstance(valueStr);
	}

	private ExtractAllowedElement(boolean value) {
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
		return ExtractAllowedElement.ELEMENT_TAG;
	}
}
