/*
 * Stores a government identifier as a single string tag. Its factories screen out null, and its
 * request output is gated on the protocol version reaching EAS_2_5.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

// 2.5
public final class GovernmentIdElement extends StringElement implements TargetNamespace {
	private GovernmentIdElement(String value) {
		super(value);
	}
	
	/**
	 * A null value returns null instead of an element, so a missing identifier simply produces no
	 * tag object.
	 */
	public static GovernmentIdElement createInstance(String value) {
		if (value != null) {
			return new GovernmentIdElement(value);
		}
		else {
			return null;
		}
	}
	
	public static GovernmentIdElement createInstance(Element element) {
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
		return "GovernmentId";
	}
	
	@Override
	public StringBuffer makeupRequestXML(
			StringBuffer buf, 
			Namespace defaultNamespace, 
			Namespace[] declaredNamespace,
			EASVersion version, 
			BaseElement parent
	) {
		// The version comparison is inclusive: EAS_2_5 itself serializes the tag, and anything
		// ordered below it returns the buffer unchanged.
		return version.compareTo(EASVersion.EAS_2_5) >= 0 ?
				super.makeupRequestXML(buf, defaultNamespace, declaredNamespace, version, parent)
				: buf;
	}			
}
