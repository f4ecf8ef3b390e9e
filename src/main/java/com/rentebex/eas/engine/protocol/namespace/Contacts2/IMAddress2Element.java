/*
 * Models the second instant-messaging address as a string tag. Parsing takes the element's first
 * text child, and serializing writes the tag only for versions at or above EAS_2_5.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

// 2.5 
public final class IMAddress2Element extends StringElement implements TargetNamespace { 
	private IMAddress2Element(String value) {
		super(value);
	}
	
	public static IMAddress2Element createInstance(String value) {
		if (value != null) {
			return new IMAddress2Element(value);
		}
		else {
			return null;
		}
	}
	
	public static IMAddress2Element createInstance(Element element) {
		// With no children the value becomes an empty string, so an empty parsed tag still yields
		// a non-null element.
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
		return "IMAddress2";
	}
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer buf, Namespace defaultNamespace, Namespace[] declaredNamespace,
			EASVersion version, BaseElement parent) {
		
		// Below EAS_2_5 the given buffer is returned untouched. The caller therefore gets the same
		// buffer back whether or not the tag was written.
		return version.compareTo(EASVersion.EAS_2_5) >= 0 ?
				super.makeupRequestXML(buf, defaultNamespace, declaredNamespace, version, parent)
				: buf;
	}			
}
