/*
 * Maps numeric attendee response codes to five shared constants, so parsing hands back an existing
 * instance instead of creating a new one. Parsed text goes through the string factory, which logs
 * and returns null for anything it cannot map. Serialization is limited to protocol 12.0 and
 * later.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AttendeeStatusElement extends EnumerationElement implements TargetNamespace {

    static public final String ELEMENT_TAG = "Attendee_Status";

    /**
     * Codes 0, 2, 3, 4 and 5 each have exactly one constant; 1 has none and is treated as invalid
     * by the factory.
     */
    static public final AttendeeStatusElement UNKNOWN = new AttendeeStatusElement(0, "Response unknown");
    static public final AttendeeStatusElement TENTATIVE = new AttendeeStatusElement(2, "Tentative");
    static public final AttendeeStatusElement ACCEPTED = new AttendeeStatusElement(3, "Accept");
    static public final AttendeeStatusElement DECLINED = new AttendeeStatusElement(4, "Decline");
    static public final AttendeeStatusElement NOT_RESPONDED = new AttendeeStatusElement(5, "Not responded");

    /**
     * Null input returns null without logging. Text that fails to parse, or parses to a code with
     * no constant, drops out of the catch or the switch to the log line and then returns null. For
     * example, "3" returns ACCEPTED, while "1", "abc" and the empty string from a childless
     * element are each logged and return null.
     */
    static public AttendeeStatusElement createInstance(String value) {
        if (value != null) {
            try {
                int value0 = Integer.parseInt(value);
                switch (value0) {
                case 0:
                    return UNKNOWN;
                case 2:
                    return TENTATIVE;
                case 3:
                    return ACCEPTED;
                case 4:
                    return DECLINED;
                case 5:
                    return NOT_RESPONDED;
                }
            } catch (NumberFormatException _ex) {
                // OK
            }
            System.err.println("Invalid AttendeeStatus: " + value);
        }
        return null;
    }

    static public AttendeeStatusElement createInstance(Element e) {
        String value = "";
        if (e.getChildCount() > 0) {
            value = (String)e.getChild(0);
        }
        return createInstance(value);
    }

    private AttendeeStatusElement(int enumValue, String description) {
        super(enumValue, description);
    }

    @Override
	public StringBuffer makeupRequestXML(StringBuffer xmlBuf, Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement enumerationLimiter) {
        // Below 12.0 the status is left out of the request entirely, and the buffer is returned as
        // it was.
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
