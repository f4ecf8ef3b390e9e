/*
 * Models the ReplyAllowed flag of the RightsManagement namespace. Its factories decode numeric
 * text into a boolean, and makeupRequestXML writes the element only when the protocol version is
 * EAS_14_1 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ReplyAllowedElement extends BooleanElement implements TargetNamespace {
	public static final String		ELEMENT_TAG	= "ReplyAllowed";

	public static ReplyAllowedElement createInstance(boolean value) {
		return new ReplyAllowedElement(value);
	}

	public static ReplyAllowedElement createInstance(String valueStr) {
		try {
			// "0" maps to false, and "1" or any other integer maps to true. Null returns null, and
			// text that Integer.parseInt rejects, such as "true", is logged and also returns null.
			return (valueStr != null ? new ReplyAllowedElement(Integer.parseInt(valueStr) != 0) : null);
		}
		catch (NumberFormatException e) {
			System.err.println("Invalid value: " + valueStr);
		}
		return null;
	}
	
	/**
	 * The first child is cast to String; a childless element yields "" and therefore null.
	 */
	public static ReplyAllowedElement createInstance(Element domElement) {
		String valueStr = "";
		if (domElement.getChildCount() > 0) {
			valueStr = (String) domElement.getChild(0);
		}
		return ReplyAllowedElement.createInstance(valueStr);
	}
	
	private ReplyAllowedElement(boolean value) {
		super(value);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer buffer, 
			Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement parent) {
		// Below EAS_14_1 the buffer is returned untouched.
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
		return ReplyAllowedElement.ELEMENT_TAG;
	}
}
