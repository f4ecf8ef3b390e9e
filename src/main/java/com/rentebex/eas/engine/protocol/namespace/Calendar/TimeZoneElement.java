/*
 * Wraps the calendar TimeZone value as text, built from a string or from the first child of a
 * parsed kXML element, and hands it to the TimezoneElement superclass. The two class names differ
 * only in the case of the Z.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TimezoneElement;

import org.kxml2.kdom.Element;

public final class TimeZoneElement extends TimezoneElement
    implements TargetNamespace {

    private TimeZoneElement(String timeZone) {
        super(timeZone);
    }

    public static TimeZoneElement createInstance(String timeZone) {
        // Only null is rejected; the time zone text is not checked here.
        return (timeZone != null) ? new TimeZoneElement(timeZone) : null;
    }

    public static TimeZoneElement createInstance(Element element) {
        // An element without children yields "", and so an instance holding empty text.
        String timeZone = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(timeZone);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "TimeZone";
    }
}
