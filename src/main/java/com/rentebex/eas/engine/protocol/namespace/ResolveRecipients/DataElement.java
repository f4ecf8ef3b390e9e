/*
 * Wraps a Base64 text value under the Data tag and emits it only for protocol version 14.1 or
 * later. It can be built from a string or from a parsed kXML element, and both routes end in the
 * string factory.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.Base64StringElement;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

// EAS 14.1
public final class DataElement extends Base64StringElement implements TargetNamespace {

	public static final String ELEMENT_TAG = "Data";

    private DataElement(final String data) {
        super(data);
    }

	/**
	 * Null input gives null, while any other string, including an empty one, gives an element.
	 */
	public static DataElement createInstance(final String data) {
		DataElement picture = null;
		if (data != null) {
		    picture = new DataElement(data);
		}
		return picture;
	}

	/**
	 * An element with no children yields an element holding an empty string rather than null.
	 * Otherwise the first child must be text, since it is cast to String.
	 */
	public static DataElement createInstance(final Element element) {
		String picture = "";
		if (element.getChildCount() > 0) {
			picture = (String)element.getChild(0);
		}
		return createInstance(picture);
	}

	// OVERRIDE Element
	@Override
	public StringBuffer makeupRequestXML(final StringBuffer xml, final Namespace defaultNamespace_, final Namespace[] declaredNamespace, final EASVersion version, final BaseElement parent) {
		StringBuffer xml_ = xml;
		// Older versions get the buffer back as it was, with no Data tag added.
		if (version.compareTo(EASVersion.EAS_14_1) >= 0) {
			xml_ = super.makeupRequestXML(xml, defaultNamespace_, declaredNamespace, version, parent);
		}
		return xml_;
	}

    // OVERRIDE Element
    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

    // OVERRIDE TargetNamepsace
    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

}
