/*
 * Holds one Contacts text value under the tag "HomeAddressCity", made from a string or from a
 * parsed kXML element.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

public final class HomeAddressCityElement extends StringElement implements TargetNamespace {
	private HomeAddressCityElement(String $value) {
		super($value);
	}
	
	public static HomeAddressCityElement createInstance(String $value) {
		// A null value gives null rather than an element, so an absent field stays absent.
		return $value != null ? new HomeAddressCityElement($value) : null;
	}
	
	public static HomeAddressCityElement createInstance(org.kxml2.kdom.Element $element) {
		// Only the first child is read; an empty tag becomes an empty string instead of null.
		String value = $element.getChildCount() > 0 ? (String)$element.getChild(0) : "";
		return createInstance(value);
	}

	public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	public String tagName() { return "HomeAddressCity"; }
}
