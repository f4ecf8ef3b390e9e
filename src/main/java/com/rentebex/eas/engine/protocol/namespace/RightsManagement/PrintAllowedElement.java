/*
 * Represents the PrintAllowed flag of the RightsManagement namespace. It converts numeric element
 * text into a boolean and writes the element to request XML only when the version is at least
 * EAS_14_1.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class PrintAllowedElement extends BooleanElement implements TargetNamespace {
	public static final String		ELEMENT_TAG	= "PrintAllowed";

	public static PrintAllowedElement createInstance(boolean value) {
		return new PrintAllowedElement(value);
	}

	public static PrintAllowedElement createInstance(String valueStr) {
		try {
			// For example, "1" yields true and "0" yields false. "" or "yes" raise
			// NumberFormatException, which is caught, so the method returns null.
			return (valueStr != null ? new PrintAllowedElement(Integer.parseInt(valueStr) != 0) : null);
		}
		catch (NumberFormatException e) {
			System.err.println("Invalid value: " + valueStr);
		}
		return null;
	}
	
	/**
	 * Reads only the first child of the node; an empty node supplies "" and so ends in null.
	 */
	public static PrintAllowedElement createInstance(Element domElement) {
		String valueStr = "";
		if (domElement.getChildCount() > 0) {
			valueStr = (String) domElement.getChild(0);
		}
		return PrintAllowedElement.createInstance(valueStr);
	}
	
	private PrintAllowedElement(boolean value) {
		super(value);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer buffer, 
			Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement parent) {
		// Earlier versions return the buffer unchanged, so the flag is omitted.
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
		return PrintAllowedElement.ELEMENT_TAG;
	}
}
