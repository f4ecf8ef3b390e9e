/*
 * Holds an integer CalendarType value parsed from decimal text and serializes it only for protocol
 * 14.1 and later. Parsed XML goes through the string factory, and the public constructor allows
 * building directly from an int without any parsing.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class CalendarTypeElement extends IntegerElement implements TargetNamespace {

    static public final String ELEMENT_TAG = "CalendarType";

    /**
     * Null returns null without logging, and non-numeric text is logged and returns null. That
     * includes the empty string from a childless element, and " 5" with a leading space, since
     * parseInt does not trim. "0" gives a value of 0.
     */
    static public CalendarTypeElement createInstance(String value) {
        if (value != null) {
            try {
                return new CalendarTypeElement(Integer.parseInt(value));
            } catch (NumberFormatException _ex) {
                System.err.println("Invalid value: " + value);
            }
        }
        return null;
    }

    static public CalendarTypeElement createInstance(Element e) {
        String value = "";
        if (e.getChildCount() > 0) {
            value = (String)e.getChild(0);
        }
        return createInstance(value);
    }

    public CalendarTypeElement(int value) {
        super(value);
    }

    @Override
	public StringBuffer makeupRequestXML(StringBuffer xmlBuf, Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement enumerationLimiter) {
        // Before 14.1 the buffer comes back unchanged, so the calendar type is omitted from older
        // requests.
        if (version.compareTo(EASVersion.EAS_14_1) >= 0) {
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
