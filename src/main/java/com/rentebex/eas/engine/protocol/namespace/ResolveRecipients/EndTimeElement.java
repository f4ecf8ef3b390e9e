/*
 * Wraps a date-time value under the EndTime tag and writes it only when the protocol version is
 * 14.0 or later. Both factories end in the string factory, so a parsed element and a
 * caller-supplied string are handled alike.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class EndTimeElement extends DateTimeElement implements TargetNamespace {

	public static final String ELEMENT_TAG = "EndTime";

    private EndTimeElement(final String time) {
        super(time);
    }

	/**
	 * Returns null only for null input, which is how AvailabilityElement sees an absent end time
	 * when deciding whether to build itself.
	 */
	public static EndTimeElement createInstance(final String time) {
		EndTimeElement endTime = null;
		if (time != null) {
		    endTime = new EndTimeElement(time);
		}
		return endTime;
	}

	/**
	 * A childless EndTime yields an element holding an empty string, not null. A first child that
	 * is not text would fail the String cast.
	 */
	public static EndTimeElement createInstance(final Element element) {
		String endTime = "";
		if (element.getChildCount() > 0) {
			endTime = (String)element.getChild(0);
		}
		return createInstance(endTime);
	}

	// OVERRIDE Element
	@Override
	public StringBuffer makeupRequestXML(final StringBuffer xml, final Namespace defaultNamespace_, final Namespace[] declaredNamespace, final EASVersion version, final BaseElement parent) {
		StringBuffer xml_ = xml;
		// For versions before 14.0 nothing is appended and the same buffer is returned.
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
