/*
 * Holds an integer size limit under the MaxSize tag and emits it only for protocol version 14.1 or
 * later. The public constructor takes an int directly. Both factories go through Integer.parseInt
 * and return null on text it cannot parse.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

// EAS 14.1
public final class MaxSizeElement extends IntegerElement implements TargetNamespace {

	public static final String ELEMENT_TAG = "MaxSize";

    public MaxSizeElement(final int maxSize) {
        super(maxSize);
    }

	/**
	 * Null input returns null without printing anything. "1024" gives 1024, while text such as
	 * "1k" or "-" makes parseInt throw; that value is printed to standard error and null is
	 * returned.
	 */
	public static MaxSizeElement createInstance(final String maxSize_) {
	    MaxSizeElement maxSize = null;
		if (maxSize_ != null) {
			try {
			    maxSize = new MaxSizeElement(Integer.parseInt(maxSize_));
			} catch (NumberFormatException e) {
				System.err.println("Invalid value: " + maxSize_);
			}
		}
		return maxSize;
	}

	/**
	 * A childless element sends "" to the string factory and so yields null, not zero. Otherwise
	 * the first child is cast to String.
	 */
	public static MaxSizeElement createInstance(final Element element) {
		String maxSize = "";
		if (element.getChildCount() > 0) {
			maxSize = (String)element.getChild(0);
		}
		return createInstance(maxSize);
	}

	// OVERRIDE Element
	@Override
	public StringBuffer makeupRequestXML(final StringBuffer xml, final Namespace defaultNamespace_, final Namespace[] declaredNamespace, final EASVersion version, final BaseElement parent) {
		StringBuffer xml_ = xml;
		// Versions below 14.1 leave the buffer as it was, so no MaxSize tag is written.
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
