/*
 * Carries the ProgrammaticAccessAllowed flag of the RightsManagement namespace. The factories turn
 * a boolean, numeric text or a kXML node into an instance, and makeupRequestXML appends it only
 * for protocol version EAS_14_1 and later.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ProgrammaticAccessAllowedElement extends BooleanElement implements TargetNamespace {
	public static final String		ELEMENT_TAG	= "ProgrammaticAccessAllowed";

	public static ProgrammaticAccessAllowedElement createInstance(boolean value) {
		return new ProgrammaticAccessAllowedElement(value);
	}

	public static ProgrammaticAccessAllowedElement createInstance(String valueStr) {
		try {
			// Every integer except 0 is true, so "1" and "-3" both give true. Null input and
			// non-integer text give null, the latter after printing to standard error.
			return (valueStr != null ? new ProgrammaticAccessAllowedElement(Integer.parseInt(valueStr) != 0) : null);
		}
		catch (NumberFormatException e) {
			System.err.println("Invalid value: " + valueStr);
		}
		return null;
	}

	/**
	 * An element without children contributes "", which fails parsing and returns null.
	 */
	public static ProgrammaticAccessAllowedElement createInstance(Element domElement) {
		String valueStr = "";
		if (domElement.getChildCount() > 0) {
			valueStr = (String) domElement.getChild(0);
		}
		return ProgrammaticAccessAllowedElement.createInstance(valueStr);
	}
	
	private ProgrammaticAccessAllowedElement(boolean value) {
		super(value);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer buffer, 
			Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement parent) {
		// Before EAS_14_1 the flag is dropped from the request.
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
		return ProgrammaticAccessAllowedElement.ELEMENT_TAG;
	}
}
