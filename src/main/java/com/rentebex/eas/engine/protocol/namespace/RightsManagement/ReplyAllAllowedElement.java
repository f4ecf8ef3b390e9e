/*
 * Wraps the ReplyAllAllowed flag of the RightsManagement namespace as a boolean element. It is
 * parsed from numeric text or a kXML node and included in request XML only for EAS_14_1 and later.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ReplyAllAllowedElement extends BooleanElement implements TargetNamespace {
	public static final String		ELEMENT_TAG	= "ReplyAllAllowed";

	public static ReplyAllAllowedElement createInstance(boolean value) {
		return new ReplyAllAllowedElement(value);
	}

	/**
	 * Null text gives null; otherwise the integer value decides, with 0 false and anything else
	 * true. A parse failure is printed to standard error and gives null.
	 */
	public static ReplyAllAllowedElement createInstance(String valueStr) {
		try {
			return (valueStr != null ? new ReplyAllAllowedElement(Integer.parseInt(valueStr) != 0) : null);
		}
		catch (NumberFormatException e) {
			System.err.println("Invalid value: " + valueStr);
		}
		return null;
	}
	
	/**
	 * With no children the text is "", so an empty element yields null rather than false.
	 */
	public static ReplyAllAllowedElement createInstance(Element domElement) {
		String valueStr = "";
		if (domElement.getChildCount() > 0) {
			valueStr = (String) domElement.getChild(0);
		}
		return ReplyAllAllowedElement.createInstance(valueStr);
	}
	
	private ReplyAllAllowedElement(boolean value) {
		super(value);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer buffer, 
			Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement parent) {
		// Older versions skip the element and return the buffer as given.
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
		return ReplyAllAllowedElement.ELEMENT_TAG;
	}
}
