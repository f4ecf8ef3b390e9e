/*
 * Holds the ContentOwner string of the RightsManagement namespace, created from text or a kXML
 * node, and emitted into request XML only for protocol version EAS_14_1 and later.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ContentOwnerElement extends StringElement implements TargetNamespace {
	public static final String			ELEMENT_TAG	= "ContentOwner";

	/**
	 * A null value yields null instead of an element.
	 */
	public static ContentOwnerElement createInstance(String value) {
		return (value != null ? new ContentOwnerElement(value) : null);
	}
	
	/**
	 * An element with no children gives "", not null, so this returns an element whenever the
	 * first child, if any, is a String.
	 */
	public static ContentOwnerElement createInstance(Element domElement) {
		String value = "";
		if (domElement.getChildCount() > 0) {
			value = (String) domElement.getChild(0);
		}
		return ContentOwnerElement.createInstance(value);
	}


	private ContentOwnerElement(String value) {
		super(value);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer xmlBuf, 
			Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement parent) {
		// Older versions get the buffer back unchanged, which omits the element.
		if (version.compareTo(EASVersion.EAS_14_1) >= 0) {
			return super.makeupRequestXML(xmlBuf, defaultNamespace, declaredNamespace, version, parent);
		}
		else {
			return xmlBuf;
		}
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ContentOwnerElement.ELEMENT_TAG;
	}
}
