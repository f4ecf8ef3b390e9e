/*
 * Holds a DocumentLibrary link identifier as a URI element taken from a properties element's text,
 * written into request XML only from protocol version EAS_12_0 on.
 */
package com.rentebex.eas.engine.protocol.namespace.DocumentLibrary;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.URIElement;

import org.kxml2.kdom.Element;

public final class LinkIdElement extends URIElement implements TargetNamespace {
	public LinkIdElement(String data) {
		super(data);
	}

	/**
	 * Unlike the sibling factories this never returns null: a childless element yields a LinkId
	 * with "" as its data, and the first child must be a text node.
	 */
	public static LinkIdElement createInstance(Element element) {
		return new LinkIdElement((element.getChildCount() > 0) ? (String) element
				.getChild(0)
				: "");
	}

	/** 
	 * @see com.rentebex.eas.engine.protocol.namespace.BaseElement#makeupRequestXML(StringBuffer, Namespace, Namespace[], EASVersion, BaseElement)
	 */
	@Override
	public StringBuffer makeupRequestXML(StringBuffer buffer,
			Namespace defaultNamespace, Namespace[] declaredNamespace,
			EASVersion easVersion, BaseElement parent) {
		// Earlier versions return the buffer untouched.
		return easVersion.compareTo(EASVersion.EAS_12_0) >= 0 ? super
				.makeupRequestXML(buffer, defaultNamespace, declaredNamespace,
						easVersion, parent) : buffer;
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "LinkId";
	}
}
