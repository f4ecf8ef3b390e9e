/*
 * Wraps an attendee's display name text under the Attendee_Name tag in the Calendar namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class AttendeeNameElement extends StringElement implements TargetNamespace {

    static public final String ELEMENT_TAG = "Attendee_Name";

    static public AttendeeNameElement createInstance(String value) {
        if (value != null) {
            return new AttendeeNameElement(value);
        }
        return null;
    }

    static public AttendeeNameElement createInstance(Element e) {
        // Falling back to an empty string means a parsed element always produces a name, whereas a
        // null string passed directly produces null.
        String value = "";
        if (e.getChildCount() > 0) {
            value = (String)e.getChild(0);
        }
        return createInstance(value);
    }

    private AttendeeNameElement(String value) {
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
