/*
 * Models the first instant-messaging address as a string tag. The same factory, namespace and
 * version gate as the numbered variants apply, and output starts only at EAS_2_5.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

// 2.5 
public final class IMAddressElement extends StringElement implements TargetNamespace { 
	private IMAddressElement(String value) {
		super(value);
	}
	
	public static IMAddressElement createInstance(String value) {
		if (value != null) {
			return new IMAddressElement(value);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Reads only child zero as text, so any further children are ignored. A childless element maps
	 * to an empty address.
	 */
	public static IMAddressElement createInstance(Element element) {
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
		return "IMAddress";
	}
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer buf, Namespace defaultNamespace, Namespace[] declaredNamespace,
			EASVersion version, BaseElement parent) {
		
		// For a version below EAS_2_5 the method returns the buffer as passed, leaving the request
		// without this tag.
		return version.compareTo(EASVersion.EAS_2_5) >= 0 ?
				super.makeupRequestXML(buf, defaultNamespace, declaredNamespace, version, parent)
				: buf;
	}			
}
