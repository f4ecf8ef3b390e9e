/*
 * Holds AppointmentReplyTime date-time text and serializes it only when the protocol version is
 * 14.0 or later. For older versions it writes nothing and hands the buffer back unchanged. Parsing
 * reads the element's first child as text and falls back to an empty string.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AppointmentReplyTimeElement extends DateTimeElement implements TargetNamespace {

    static public final String ELEMENT_TAG = "AppointmentReplyTime";

    static public AppointmentReplyTimeElement createInstance(String dateTime) {
        // The text is handed to the date-time base as is, and only null is rejected, so a
        // childless element still produces an instance holding an empty value.
        if (dateTime != null) {
            return new AppointmentReplyTimeElement(dateTime);
        }
        return null;
    }

    static public AppointmentReplyTimeElement createInstance(Element e) {
        String value = "";
        if (e.getChildCount() > 0) {
            value = (String)e.getChild(0);
        }
        return createInstance(value);
    }

    private AppointmentReplyTimeElement(String dateTime) {
        super(dateTime);
    }

    @Override
	public StringBuffer makeupRequestXML(StringBuffer xmlBuf, Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement enumerationLimiter) {
        // Returning the same buffer keeps callers' chaining intact: under 12.0 it comes back
        // untouched, and at 14.0 or later the base appends the element.
        if (version.compareTo(EASVersion.EAS_14_0) >= 0) {
            return super.makeupRequestXML(xmlBuf, defaultNamespace, declaredNamespace, version, enumerationLimiter);
        } else {
            return xmlBuf;
        }
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
}
