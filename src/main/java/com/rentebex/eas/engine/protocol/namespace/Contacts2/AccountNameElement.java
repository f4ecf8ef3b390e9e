/*
 * Wraps one string as the AccountName tag. It is built from a plain string or from the text child
 * of a parsed kXML element. It is written into request XML only when the protocol version compares
 * at or above EAS_2_5.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Represents the AccountName element of Contacts2 namespace.
 */
public final class AccountNameElement extends StringElement implements TargetNamespace {
	/**
	 * Private, so instances come only from the factories below, which turn a null value into a
	 * null result.
	 */
	private AccountNameElement(String value) {
		super(value);
	}
	
	public static AccountNameElement createInstance(String value) {
		if (value != null) {
			return new AccountNameElement(value);
		}
		else {
			return null;
		}
	}
	
	public static AccountNameElement createInstance(Element element) {
		// Reads only the first child as text. An element with no children yields an empty value,
		// so this path never returns null.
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
		return "AccountName";
	}

	/**
	 * This element is only available for EAS version 2.5 and later.
	 */
	@Override
	public StringBuffer makeupRequestXML(
			StringBuffer buf, 
			Namespace defaultNamespace, 
			Namespace[] declaredNamespace,
			EASVersion version, 
			BaseElement parent
	) { 
		return version.compareTo(EASVersion.EAS_2_5) >= 0 ?
				super.makeupRequestXML(buf, defaultNamespace, declaredNamespace, version, parent)
				: buf;
	}			
}
