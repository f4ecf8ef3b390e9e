/*
 * Holds the MobileOperator string and, like the outbound SMS flag, writes it into requests only
 * for protocol 14.0 and later.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class MobileOperatorElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "MobileOperator";
	
	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public MobileOperatorElement(String os) {
		super(os);
	}

	/**
	 * Below 14.0 the buffer is returned as it is, so the element is silently omitted.
	 */
	@Override
	public StringBuffer makeupRequestXML(StringBuffer xml, Namespace defaultNamespace, Namespace[] namespaces, EASVersion version, BaseElement parentElement) {
		// It's available for EAS version >= 14.0
		return (version.compareTo(EASVersion.EAS_14_0) >= 0) ? super.makeupRequestXML(xml, defaultNamespace, namespaces, version, parentElement) : xml;
	}
		
	/**
	 * Null input gives null; any other string, including an empty one, becomes an element.
	 */
	public static MobileOperatorElement createInstance(String str) {
		return (str != null) ? new MobileOperatorElement(str) : null;
	}
	
	public static MobileOperatorElement createInstance(Element e) {
		// An element with no content therefore produces a MobileOperatorElement holding an empty
		// string, not null.
		return createInstance((e.getChildCount() > 0) ? (String)e.getChild(0) : "");
	}

}
