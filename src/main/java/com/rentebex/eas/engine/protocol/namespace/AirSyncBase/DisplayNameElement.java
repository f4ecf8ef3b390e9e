/*
 * Holds an attachment's display name as a string element, built from caller text or a parsed
 * element's first child, and written only for protocol versions from EAS_12_0 on.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class DisplayNameElement extends StringElement implements TargetNamespace {
	
	private DisplayNameElement(String v) {
		super(v);
	}
	
	public static DisplayNameElement createInstance(String v) {
		// Null input gives null; whitespace and empty strings are kept as given.
		return (v != null ? new DisplayNameElement(v) : null);
	}
	
	public static DisplayNameElement createInstance(Element elem) {
		
		String v = "";
		// When the tag has no children the value stays "", so an empty DisplayName still yields an
		// element.
		if(elem.getChildCount() > 0) {
			v = (String)elem.getChild(0);
		}
		
		return createInstance(v);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer b, 
			Namespace default_ns, Namespace[] declared_ns, 
			EASVersion ver, BaseElement parent) {
	
		// For a version below EAS_12_0 nothing is appended and the same buffer is returned.
		return (ver.compareTo(EASVersion.EAS_12_0) >= 0 ? 
				super.makeupRequestXML(b, default_ns, declared_ns, ver, parent) : b);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "DisplayName";
	}
}
