/*
 * Holds one Contacts text value under the tag "Category", made from a string or from a parsed kXML
 * element.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

public final class CategoryElement extends StringElement implements TargetNamespace {
	private CategoryElement(String $value) {
		super($value);
	}
	
	public static CategoryElement createInstance(String $value) {
		// A null value gives null rather than an element, so an absent field stays absent.
		return $value != null ? new CategoryElement($value) : null;
	}
	
	public static CategoryElement createInstance(org.kxml2.kdom.Element $element) {
		// A tag with no children becomes an empty string, so an empty Category still yields an
		// instance.
		String value = $element.getChildCount() > 0 ? (String)$element.getChild(0) : "";
		return createInstance(value);
	}
	
	public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	public String tagName() { return "Category"; }
}
