/*
 * Wraps an attendee's email address text under the Attendee_Email tag in the Calendar namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class AttendeeEmailElement extends StringElement implements TargetNamespace {

    static public final String ELEMENT_TAG = "Attendee_Email";

    static public AttendeeEmailElement createInstance(String value) {
        if (value != null) {
            return new AttendeeEmailElement(value);
        }
        return null;
    }

    static public AttendeeEmailElement createInstance(Element e) {
        // A childless element gives an empty string here, so this path always returns an instance,
        // and only the string factory's null input yields null.
        String value = "";
        if (e.getChildCount() > 0) {
            value = (String)e.getChild(0);
        }
        return createInstance(value);
    }

    private AttendeeEmailElement(String value) {
        super(value);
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
