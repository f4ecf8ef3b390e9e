/*
 * Wraps the EnableOutboundSMS boolean flag, parsing it from an integer string and writing it into
 * request XML only for protocol versions 14.0 and later.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class EnableOutboundSMSElement extends BooleanElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "EnableOutboundSMS";
	
	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public EnableOutboundSMSElement(boolean enabled) {
		super(enabled);
	}
	
	/**
	 * For versions below 14.0 the buffer comes back untouched, so the element is left out of the
	 * request.
	 */
	@Override
	public StringBuffer makeupRequestXML(StringBuffer xml, Namespace defaultNamespace, Namespace[] namespaces, EASVersion version, BaseElement parentElement) {
		// It's available for EAS version >= 14.0
		return (version.compareTo(EASVersion.EAS_14_0) >= 0) ? super.makeupRequestXML(xml, defaultNamespace, namespaces, version, parentElement) : xml;
	}
		
	/**
	 * Zero means false and any other integer means true, e.g. "2" gives true; null gives null, and
	 * non-numeric text is logged and also gives null.
	 */
	private static EnableOutboundSMSElement createInstance(String str) {
		if (str != null) {
			try {
				return new EnableOutboundSMSElement(Integer.parseInt(str) != 0);
			} catch (NumberFormatException e) {
				System.err.println("Invalid value: " + str);
			}
		}

		return null;
	}

	public static EnableOutboundSMSElement createInstance(Element e) {
		// An element without content passes an empty string, which takes the NumberFormatException
		// path and yields null.
		return createInstance((e.getChildCount() > 0) ? (String)e.getChild(0) : "");
	}
}
