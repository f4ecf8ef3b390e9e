/*
 * Holds one Contacts text value under the tag "OtherAddressCity", made from a string or from a
 * parsed kXML element.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

public final class OtherAddressCityElement extends StringElement implements TargetNamespace {
	private OtherAddressCityElement(String $value) {
		super($value);
	}
	
	public static OtherAddressCityElement createInstance(String $value) {
		// A null value gives null rather than an element, so an absent field stays absent.
		return $value != null ? new OtherAddressCityElement($value) : null;
	}
	
	public static OtherAddressCityElement createInstance(org.kxml2.kdom.Element $element) {
		// Only the first child is read; an empty tag becomes an empty string instead of null.
		String value = $element.getChildCount() > 0 ? (String)$element.getChild(0) : "";
		return createInstance(value);
	}

	public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	public String tagName() { return "OtherAddressCity"; }
}
