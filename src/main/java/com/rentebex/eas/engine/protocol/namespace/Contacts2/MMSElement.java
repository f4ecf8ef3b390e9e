/*
 * Holds an MMS address as a string tag, built from a value or a parsed element. It is emitted into
 * requests only when the version reaches EAS_2_5.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

// 2.5
public final class MMSElement extends StringElement implements TargetNamespace {
	private MMSElement(String value) {
		super(value);
	}
	
	/**
	 * Null in, null out. An empty string is kept and still produces an element.
	 */
	public static MMSElement createInstance(String value) {
		if (value != null) {
			return new MMSElement(value);
		}
		else {
			return null;
		}
	}
	
	/**
	 * The first child must be a String, or the cast throws. A tag with no children becomes an
	 * empty value.
	 */
	public static MMSElement createInstance(Element element) {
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
		return "MMS";
	}
	
	@Override
	public StringBuffer makeupRequestXML(
			StringBuffer buf, 
			Namespace defaultNamespace, 
			Namespace[] declaredNamespace,
			EASVersion version, 
			BaseElement parent
	) {
		// Delegates to StringElement for EAS_2_5 and later. Earlier versions get the unchanged
		// buffer back.
		return version.compareTo(EASVersion.EAS_2_5) >= 0 ?
				super.makeupRequestXML(buf, defaultNamespace, declaredNamespace, version, parent)
				: buf;
	}			
}
