/*
 * Holds a DocumentLibrary folder flag as a boolean element, parsed from numeric text in a
 * properties element and written into request XML only from protocol version EAS_12_0 on.
 */
package com.rentebex.eas.engine.protocol.namespace.DocumentLibrary;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class IsFolderElement extends BooleanElement implements
		TargetNamespace {

	private IsFolderElement(boolean value) {
		super(value);
	}

	/**
	 * Any integer maps to a flag by comparing with zero: "0" gives false, "1" or "-3" gives true;
	 * null returns null, and text such as "true" or "" is logged and returns null.
	 */
	public static IsFolderElement createInstance(String stringValue) {
		if (stringValue != null) {
			try {
				int value = Integer.parseInt(stringValue);
				return new IsFolderElement(value != 0);
			} catch (NumberFormatException NFE) {
				System.err.println("Invalid IsFolder: " + stringValue);
			}
		}
		return null;
	}

	/**
	 * A childless element becomes "", which fails parsing and yields null.
	 */
	public static IsFolderElement createInstance(Element properties) {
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
		// Below EAS_12_0 the buffer is returned as is.
		return easVersion.compareTo(EASVersion.EAS_12_0) >= 0 ? super
				.makeupRequestXML(buffer, defaultNamespace, declaredNamespace,
						easVersion, parent) : buffer;
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "IsFolder";
	}
}
