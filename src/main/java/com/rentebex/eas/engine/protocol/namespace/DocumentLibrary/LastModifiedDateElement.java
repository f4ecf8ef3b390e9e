/*
 * Holds a DocumentLibrary last-modified date as a date-time element built from a properties
 * element's raw text, written into request XML only from protocol version EAS_12_0 on.
 */
package com.rentebex.eas.engine.protocol.namespace.DocumentLibrary;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class LastModifiedDateElement extends DateTimeElement implements
		TargetNamespace {

	private LastModifiedDateElement(String data) {
		super(data);
	}

	/**
	 * No format check happens here; any non-null text, blank included, is handed to the
	 * superclass.
	 */
	public static LastModifiedDateElement createInstance(String stringValue) {
		return (stringValue != null) ? new LastModifiedDateElement(stringValue)
				: null;
	}
	
	/**
	 * Reads only the first child, which must be a text node; a childless element gives "" and
	 * still produces an instance.
	 */
	public static LastModifiedDateElement createInstance(Element properties) {
		String stringValue = "";
		if (properties.getChildCount() > 0)
			stringValue = (String) properties.getChild(0);
		return createInstance(stringValue);
	}

	/** 
	 * @see com.rentebex.eas.engine.protocol.namespace.BaseElement#makeupRequestXML(StringBuffer, Namespace, Namespace[], EASVersion, BaseElement)
	 */
	@Override
	public StringBuffer makeupRequestXML(StringBuffer buffer,
			Namespace defaultNamespace, Namespace[] declaredNamespace,
			EASVersion easVersion, BaseElement parent) {
		// Below EAS_12_0 the request omits this element.
		return easVersion.compareTo(EASVersion.EAS_12_0) >= 0 ? super
				.makeupRequestXML(buffer, defaultNamespace, declaredNamespace,
						easVersion, parent) : buffer;
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "LastModifiedDate";
	}
}
