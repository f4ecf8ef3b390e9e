/*
 * Parses the Type of an Autodiscover server. It returns the shared MOBILE_SYNC or CERT_ENROLL
 * constant when the trimmed text equals that constant's value(), and a new instance otherwise.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Type of a server in an Autodiscover response; a known type is the shared constant, so it
 * compares with ==.
 */
public final class TypeElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Type";

	public static final TypeElement MOBILE_SYNC = new TypeElement("MobileSync");
	public static final TypeElement CERT_ENROLL = new TypeElement("CertEnroll");

	private TypeElement(String value) {
		super(value);
	}

	public static TypeElement createInstance(Element e) {
		// An element with no children gives the empty string, which matches neither constant and
		// yields a new instance holding "".
		String v = (e.getChildCount() > 0) ? ((String) e.getChild(0)).trim() : "";
		if (v.equals(MOBILE_SYNC.value())) return MOBILE_SYNC;
		if (v.equals(CERT_ENROLL.value())) return CERT_ENROLL;
		return new TypeElement(v);
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return ELEMENT_TAG;
	}
}
