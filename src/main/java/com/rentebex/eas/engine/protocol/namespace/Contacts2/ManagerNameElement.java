/*
 * Represents the manager's name as a single string tag. Instances come from a raw value or a
 * parsed element, and serialization is skipped for protocol versions below EAS_2_5.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Represents the ManagerName element of that namespace.
 */
public final class ManagerNameElement extends StringElement implements TargetNamespace {
	private ManagerNameElement(String value) {
		super(value);
	}
	
	/**
	 * Returns null for a null name, so callers building a contact must treat a null result as the
	 * tag being absent.
	 */
	public static ManagerNameElement createInstance(String value) {
		if (value != null) {
			return new ManagerNameElement(value);
		}
		else {
			return null;
		}
	}
	
	public static ManagerNameElement createInstance(Element element) {
		// An element without children produces an empty name rather than null. Only the first
		// child is read, and it is cast to String.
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
		return "ManagerName";
	}
	
	@Override
	public StringBuffer makeupRequestXML(
			StringBuffer buf, 
			Namespace defaultNamespace, 
			Namespace[] declaredNamespace,
			EASVersion version, 
			BaseElement parent
	) {
		// Older versions fall through to the bare buffer, so the name is silently omitted rather
		// than rejected.
		return version.compareTo(EASVersion.EAS_2_5) >= 0 ?
				super.makeupRequestXML(buf, defaultNamespace, declaredNamespace, version, parent)
				: buf;
	}			
}
