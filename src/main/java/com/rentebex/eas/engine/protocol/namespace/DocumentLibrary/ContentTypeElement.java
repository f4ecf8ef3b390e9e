/*
 * Holds a DocumentLibrary content type as a string element, built from a properties element's text
 * and written into request XML only from protocol version EAS_12_0 on.
 */
package com.rentebex.eas.engine.protocol.namespace.DocumentLibrary;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ContentTypeElement extends StringElement implements
		TargetNamespace {

	private ContentTypeElement(String data) {
		super(data);
	}

	/**
	 * Only a null argument yields null; any other string, empty included, is stored as given.
	 */
	public static ContentTypeElement createInstance(String data) {
		return (data != null) ? new ContentTypeElement(data) : null;
	}

	/**
	 * An element with no children becomes "", so this path never returns null; the first child
	 * must be a text node for the cast to succeed.
	 */
	public static ContentTypeElement createInstance(Element properties) {
		String stringValue = "";
		if (properties.getChildCount() > 0)
			stringValue = (String) properties.getChild(0);
		return createInstance(stringValue);
	}

	/** 
	 * @see com.rentebex.eas.engine.protocol.namespace.BaseElement#makeupRequestXML(StringBuffer, Namespace, Namespace[], EASVersion, BaseElement)
	 */
	@Override
	public StringBuffer makeupRequestXML(StringBuffer buffer,
			Namespace defaultNamespace, Namespace[] declaredNamespace,
			EASVersion easVersion, BaseElement parent) {
		// Older versions get the buffer back unchanged, leaving the element out of the request.
		return easVersion.compareTo(EASVersion.EAS_12_0) >= 0 ? super
				.makeupRequestXML(buffer, defaultNamespace, declaredNamespace,
						easVersion, parent) : buffer;
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "ContentType";
	}
}
