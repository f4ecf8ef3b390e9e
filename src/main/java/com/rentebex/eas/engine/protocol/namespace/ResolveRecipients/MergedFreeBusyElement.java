/*
 * Carries the merged free/busy string of an Availability result under the MergedFreeBusy tag,
 * written out only for protocol version 14.0 or later. AvailabilityElement's parsing factory
 * builds it from a kXML child, and both factories here end in the string factory.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class MergedFreeBusyElement extends StringElement implements TargetNamespace {

	public static final String ELEMENT_TAG = "MergedFreeBusy";

    private MergedFreeBusyElement(final String mergedFreeBusy) {
        super(mergedFreeBusy);
    }

	/**
	 * Null gives null; any other string, even an empty one, gives an element holding that string.
	 */
	public static MergedFreeBusyElement createInstance(final String mergedFreeBusy) {
		MergedFreeBusyElement element = null;
		if (mergedFreeBusy != null) {
		    element = new MergedFreeBusyElement(mergedFreeBusy);
		}
		return element;
	}

	/**
	 * A childless tag gives an element with an empty string rather than null. A first child that
	 * is not text fails the String cast.
	 */
	public static MergedFreeBusyElement createInstance(final Element element) {
		String mergedFreeBusy = "";
		if (element.getChildCount() > 0) {
			mergedFreeBusy = (String)element.getChild(0);
		}
		return createInstance(mergedFreeBusy);
	}

	// OVERRIDE Element
	@Override
	public StringBuffer makeupRequestXML(final StringBuffer xml, final Namespace defaultNamespace_, final Namespace[] declaredNamespace, final EASVersion version, final BaseElement parent) {
		StringBuffer xml_ = xml;
		// Below 14.0 nothing is appended and the same buffer is returned.
		if (version.compareTo(EASVersion.EAS_14_0) >= 0) {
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
