/*
 * Carries a customer identifier as a string tag in the shared target namespace. Serialization
 * defers to StringElement once the version reaches EAS_2_5, and the value is skipped otherwise.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

// 2.5
public final class CustomerIdElement extends StringElement implements TargetNamespace {
	private CustomerIdElement(String value) {
		super(value);
	}
	
	public static CustomerIdElement createInstance(String value) {
		if (value != null) {
			return new CustomerIdElement(value);
		}
		else {
			return null;
		}
	}
	
	public static CustomerIdElement createInstance(Element element) {
		// The first child is cast to String, so it must be a text node, or a ClassCastException
		// follows. A childless element becomes an empty identifier.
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
		return "CustomerId";
	}
	
	@Override
	public StringBuffer makeupRequestXML(
			StringBuffer buf, 
			Namespace defaultNamespace, 
			Namespace[] declaredNamespace,
			EASVersion version, 
			BaseElement parent
	) {
		// The version check happens before any delegation, so older protocol versions see no trace
		// of this tag in the output buffer.
		return version.compareTo(EASVersion.EAS_2_5) >= 0 ?
				super.makeupRequestXML(buf, defaultNamespace, declaredNamespace, version, parent)
				: buf;
	}			
}
