/*
 * Wraps a nickname as a string tag. A parsed element contributes its first text child, and output
 * is written only for versions comparing at or above EAS_2_5.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

// 2.5
public final class NickNameElement extends StringElement implements TargetNamespace {
	private NickNameElement (String value) {
		super(value);
	}
	
	/**
	 * A null nickname yields no element, while an empty one still yields an element.
	 */
	public static NickNameElement createInstance(String value) {
		if (value != null) {
			return new NickNameElement(value);
		}
		else {
			return null;
		}
	}
	
	public static NickNameElement createInstance(Element element) {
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
		return "NickName";
	}
	
	@Override
	public StringBuffer makeupRequestXML(
			StringBuffer buf, 
			Namespace defaultNamespace, 
			Namespace[] declaredNamespace,
			EASVersion version, 
			BaseElement parent
	) {
		// Versions below EAS_2_5 return the buffer without calling the superclass, so no nickname
		// markup is produced for them.
		return version.compareTo(EASVersion.EAS_2_5) >= 0 ?
				super.makeupRequestXML(buf, defaultNamespace, declaredNamespace, version, parent)
				: buf;
	}			
}
