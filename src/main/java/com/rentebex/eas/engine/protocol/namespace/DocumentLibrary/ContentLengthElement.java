/*
 * Holds a DocumentLibrary content length as an integer element, parsed from a properties element's
 * text and written into request XML only from protocol version EAS_12_0 on.
 */
package com.rentebex.eas.engine.protocol.namespace.DocumentLibrary;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ContentLengthElement extends IntegerElement implements
		TargetNamespace {

	private ContentLengthElement(int value) {
		super(value);
	}

	/**
	 * Returns null for null or unparsable text, logging the latter: "1024" gives 1024, while "", "
	 * 1024" or a value past the int range gives null; negatives are accepted.
	 */
	public static ContentLengthElement createInstance(String stringValue) {
		if (stringValue != null) {
			try {
				int value = Integer.parseInt(stringValue);
				return new ContentLengthElement(value);
			} catch (NumberFormatException NFE) {
				System.err.println("Invalid ContentLength: " + stringValue);
			}
		}
		return null;
	}

	/**
	 * With no children the text is "", which fails parsing, so an empty element yields null.
	 */
	public static ContentLengthElement createInstance(Element properties) {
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
		// Below EAS_12_0 the buffer is returned unchanged, which leaves the element out.
		return easVersion.compareTo(EASVersion.EAS_12_0) >= 0 ? super
				.makeupRequestXML(buffer, defaultNamespace, declaredNamespace,
						easVersion, parent) : buffer;
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "ContentLength";
	}
}
