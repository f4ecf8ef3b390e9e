/*
 * Holds one Contacts text value under the tag "HomeAddressCountry", made from a string or from a
 * parsed kXML element.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

public final class HomeAddressCountryElement extends StringElement implements TargetNamespace {
	private HomeAddressCountryElement(String $value) {
		super($value);
	}
	
	public static HomeAddressCountryElement createInstance(String $value) {
		// A null value gives null rather than an element, so an absent field stays absent.
		return $value != null ? new HomeAddressCountryElement($value) : null;
	}
	
	public static HomeAddressCountryElement createInstance(org.kxml2.kdom.Element $element) {
		// Only the first child is read; an empty tag becomes an empty string instead of null.
		String value = $element.getChildCount() > 0 ? (String)$element.getChild(0) : "";
		return createInstance(value);
	}

	public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	public String tagName() { return "HomeAddressCountry"; }
}
