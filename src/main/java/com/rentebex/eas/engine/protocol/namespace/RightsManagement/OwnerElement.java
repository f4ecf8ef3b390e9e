/*
 * Holds the Owner flag of the RightsManagement namespace, built from a boolean, numeric text or a
 * kXML node, and serialised into request XML only for EAS_14_1 and later.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class OwnerElement extends BooleanElement implements TargetNamespace {
	public static final String 		ELEMENT_TAG = "Owner";

	public static OwnerElement createInstance(boolean value) {
		return new OwnerElement(value);
	}

	/**
	 * Null text returns null, "0" becomes false and any other integer becomes true. An unparsable
	 * string is reported on standard error before null is returned.
	 */
	public static OwnerElement createInstance(String valueStr) {
		try {
			return (valueStr != null ? new OwnerElement(Integer.parseInt(valueStr) != 0) : null);
		}
		catch (NumberFormatException e) {
			System.err.println("Invalid value: " + valueStr);
		}
		return null;
	}
	
	/**
	 * A node with no children yields "" and so null.
	 */
	public static OwnerElement createInstance(Element domElement) {
		String valueStr = "";
		if (domElement.getChildCount() > 0) {
			valueStr = (String) domElement.getChild(0);
		}
		return OwnerElement.createInstance(valueStr);
	}
	
	private OwnerElement(boolean value) {
		super(value);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer buffer, 
			Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement parent) {
		// Below EAS_14_1 nothing is appended and the same buffer is returned.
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
		return OwnerElement.ELEMENT_TAG;
	}
}
