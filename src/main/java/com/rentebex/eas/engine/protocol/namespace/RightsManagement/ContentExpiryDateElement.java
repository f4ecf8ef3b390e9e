/*
 * Wraps the ContentExpiryDate value of the RightsManagement namespace as a date-time element. It
 * can be built from text or from a parsed kXML node, and it is written into request XML only when
 * the protocol version is EAS_14_1 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ContentExpiryDateElement extends DateTimeElement implements TargetNamespace {
	public static final String		ELEMENT_TAG	= "ContentExpiryDate";

	/**
	 * Null text yields null rather than an element.
	 */
	public static ContentExpiryDateElement createInstance(String stringEncodedDateTime) {
		return (stringEncodedDateTime != null ? new ContentExpiryDateElement(stringEncodedDateTime) : null);
	}

	/**
	 * With no child nodes the text defaults to "", so this overload never returns null. A first
	 * child that is not a String makes the cast throw ClassCastException.
	 */
	public static ContentExpiryDateElement createInstance(Element domElement) {
		String stringEncodedDateTime = "";
		if (domElement.getChildCount() > 0) {
			stringEncodedDateTime = (String) domElement.getChild(0);
		}
		return ContentExpiryDateElement.createInstance(stringEncodedDateTime);
	}
	
	private ContentExpiryDateElement(String stringEncodedDateTime) {
		super(stringEncodedDateTime);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer xmlBuf, 
			Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement parent) {
		// Below EAS_14_1 the buffer comes back untouched, so the element is left out of the
		// request entirely.
		if (version.compareTo(EASVersion.EAS_14_1) >= 0) {
			return super.makeupRequestXML(xmlBuf, defaultNamespace, declaredNamespace, version, parent);
		}
		else {
			return xmlBuf;
		}
	}
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ContentExpiryDateElement.ELEMENT_TAG;
	}
}
