/*
 * Carries the EditAllowed flag of the RightsManagement namespace as a boolean element. The text
 * overloads turn numeric strings into the flag, and makeupRequestXML writes it only for EAS_14_1
 * and later.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class EditAllowedElement extends BooleanElement implements TargetNamespace {
	public static final String		ELEMENT_TAG	= "EditAllowed";

	public static EditAllowedElement createInstance(boolean value) {
		return new EditAllowedElement(value);
	}

	public static EditAllowedElement createInstance(String valueStr) {
		try {
			// Any integer other than zero counts as true: "1" and "2" give true and "0" gives
			// false. Text such as "true" fails parsing and yields null.
			return (valueStr != null ? new EditAllowedElement(Integer.parseInt(valueStr) != 0) : null);
		}
		catch (NumberFormatException e) {
			System.err.println("Invalid value: " + valueStr);
		}
		return null;
	}

	/**
	 * A childless node supplies "", which Integer.parseInt rejects, so an empty element comes back
	 * as null after the error print.
	 */
	public static EditAllowedElement createInstance(Element domElement) {
		String valueStr = "";
		if (domElement.getChildCount() > 0) {
			valueStr = (String) domElement.getChild(0);
		}
		return EditAllowedElement.createInstance(valueStr);
	}
	
	private EditAllowedElement(boolean value) {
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
		return EditAllowedElement.ELEMENT_TAG;
	}
}
