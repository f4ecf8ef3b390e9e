/*
 * Models the third instant-messaging address as a string tag. Values enter through two factories,
 * and output is suppressed for protocol versions older than EAS_2_5.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

// 2.5 
public final class IMAddress3Element extends StringElement implements TargetNamespace { 
	private IMAddress3Element(String value) {
		super(value);
	}
	
	/**
	 * The only way to build an instance, since the constructor is private. A null value produces
	 * null rather than an element.
	 */
	public static IMAddress3Element createInstance(String value) {
		if (value != null) {
			return new IMAddress3Element(value);
		}
		else {
			return null;
		}
	}
	
	public static IMAddress3Element createInstance(Element element) {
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
		return "IMAddress3";
	}
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer buf, Namespace defaultNamespace, Namespace[] declaredNamespace,
			EASVersion version, BaseElement parent) {
		
		// Inclusive comparison against EAS_2_5. Older versions skip the superclass call entirely,
		// so nothing for this tag reaches the buffer.
		return version.compareTo(EASVersion.EAS_2_5) >= 0 ?
				super.makeupRequestXML(buf, defaultNamespace, declaredNamespace, version, parent)
				: buf;
	}			
}
