/*
 * Holds the company main phone number as a string tag. It can be created from a raw value or a
 * parsed element, and it is left out of any request built for a protocol version below EAS_2_5.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Represents the CompanyMainPhone element of that namespace.
 */
public final class CompanyMainPhoneElement extends StringElement implements TargetNamespace {
	private CompanyMainPhoneElement(String value) {
		super(value);
	}
	
	/**
	 * Callers must check the result, since a null input gives back no element at all, while an
	 * empty string still produces one.
	 */
	public static CompanyMainPhoneElement createInstance(String value) {
		if (value != null) {
			return new CompanyMainPhoneElement(value);
		}
		else { // null value not allowed. 
			return null;
		}
	}
	
	public static CompanyMainPhoneElement createInstance(Element element) {
		return createInstance(
				element.getChildCount()>0 ? (String)element.getChild(0) : ""
		);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "CompanyMainPhone";
	}

	/**
	 * This element is only available for EAS version 2.5 and later.
	 */
	@Override
	public StringBuffer makeupRequestXML(
			StringBuffer buf, 
			Namespace defaultNamespace, 
			Namespace[] declaredNamespace,
			EASVersion version, 
			BaseElement parent
	) {
		// With a version below EAS_2_5, the buffer comes back exactly as passed, so the number is
		// dropped from the request without any error.
		return version.compareTo(EASVersion.EAS_2_5) >= 0 ?
				super.makeupRequestXML(buf, defaultNamespace, declaredNamespace, version, parent)
				: buf;
	}	

}
