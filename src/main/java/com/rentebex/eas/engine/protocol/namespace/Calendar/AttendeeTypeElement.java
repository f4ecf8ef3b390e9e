/*
 * Maps attendee type codes 1, 2 and 3 to the shared REQUIRED, OPTIONAL and RESOURCE constants and
 * emits the element only for protocol 12.0 and later. Both factories end in the string factory,
 * which logs and returns null for any other value.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AttendeeTypeElement extends EnumerationElement implements TargetNamespace {

    static public final String ELEMENT_TAG = "Attendee_Type";

    static public final AttendeeTypeElement REQUIRED = new AttendeeTypeElement(1, "Required");
    static public final AttendeeTypeElement OPTIONAL = new AttendeeTypeElement(2, "Optional");
    static public final AttendeeTypeElement RESOURCE = new AttendeeTypeElement(3, "Resource");

    /**
     * There is no null check here; Integer.parseInt(null) throws NumberFormatException, so null
     * input is caught, logged as unknown and returns null. For example, "2" returns OPTIONAL,
     * while "0", "4" or "" are logged and return null.
     */
    static public AttendeeTypeElement createInstance(String value) {
        try {
            int value0 = Integer.parseInt(value);
            switch (value0) {
            case 1:
                return REQUIRED;
            case 2:
                return OPTIONAL;
            case 3:
                return RESOURCE;
            }
        } catch (NumberFormatException _ex) {
            // OK
        }

        System.err.println("Unknown AttendeeType: " + value);
        return null;
    }

    static public AttendeeTypeElement createInstance(Element e) {
        String value = "";
        if (e.getChildCount() > 0) {
            value = (String)e.getChild(0);
        }
        return createInstance(value);
    }

    private AttendeeTypeElement(int enumValue, String description) {
        super(enumValue, description);
    }

    @Override
	public StringBuffer makeupRequestXML(StringBuffer xmlBuf, Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement enumerationLimiter) {
        // Versions before 12.0 get the buffer back without the type written, so the type is
        // dropped from those requests.
        if (version.compareTo(EASVersion.EAS_12_0) >= 0) {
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
