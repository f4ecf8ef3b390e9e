/*
 * Holds an integer limit under the MaxPictures tag, written to requests only from protocol version
 * 14.1. Text from a caller or from a parsed kXML element is parsed into an int by the string
 * factory, which turns unparsable input into null.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

// EAS 14.1
public final class MaxPicturesElement extends IntegerElement implements TargetNamespace {

	public static final String ELEMENT_TAG = "MaxPictures";

    public MaxPicturesElement(final int maxPictures) {
        super(maxPictures);
    }

	/**
	 * For example, "5" gives an element holding 5. Input such as "five", or an out-of-range value
	 * such as "3000000000", makes parseInt throw; the value is then printed to standard error and
	 * null is returned.
	 */
	public static MaxPicturesElement createInstance(final String maxPictures_) {
	    MaxPicturesElement maxPictures = null;
		if (maxPictures_ != null) {
			try {
			    maxPictures = new MaxPicturesElement(Integer.parseInt(maxPictures_));
			} catch (NumberFormatException e) {
				System.err.println("Invalid value: " + maxPictures_);
			}
		}
		return maxPictures;
	}

	/**
	 * An empty MaxPictures element passes "" on, which parseInt rejects, so the result is null
	 * rather than zero.
	 */
	public static MaxPicturesElement createInstance(final Element element) {
		String maxPictures = "";
		if (element.getChildCount() > 0) {
			maxPictures = (String)element.getChild(0);
		}
		return createInstance(maxPictures);
	}

	// OVERRIDE Element
	@Override
	public StringBuffer makeupRequestXML(final StringBuffer xml, final Namespace defaultNamespace_, final Namespace[] declaredNamespace, final EASVersion version, final BaseElement parent) {
		StringBuffer xml_ = xml;
		// Before 14.1 the buffer is returned unchanged and the tag is omitted.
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
