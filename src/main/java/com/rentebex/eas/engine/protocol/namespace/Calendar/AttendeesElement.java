/*
 * Holds the list of attendees of a meeting as a container whose children are AttendeeElement
 * instances. Parsing collects every child tagged Attendee and then passes the collected array
 * through the same factory used for prebuilt arrays.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class AttendeesElement extends ContainerElement implements TargetNamespace {

    static public final String ELEMENT_TAG = "Attendees";

    static public AttendeesElement createInstance(AttendeeElement[] attendees) {
        // A null array, or one with more than 1000 entries, returns null, while an empty array is
        // accepted. For example, 1001 parsed attendees make the whole Attendees element null.
        if ((attendees != null) && (attendees.length <= 1000)) {
            return new AttendeesElement(attendees);
        }
        return null;
    }

    static public AttendeesElement createInstance(Element e) {
        Vector<AttendeeElement> attendees = new Vector<>();
        int count = e.getChildCount();
        for (int i = 0; i < count; ++i) {
            Element e0 = (Element) e.getChild(i);
            String eTag0 = e0.getName();
            if (eTag0.equals(AttendeeElement.ELEMENT_TAG)) {
                // The attendee parsing factory always constructs an instance, so each Attendee
                // child adds exactly one entry, and other tags are skipped.
                attendees.add(AttendeeElement.createInstance(e0));
            }
        }
        return createInstance(attendees.toArray(new AttendeeElement[0]));
    }

    public final AttendeeElement[] mAttendee;

    private AttendeesElement(AttendeeElement[] attendees) {
        this.mAttendee = attendees;
        addChild(attendees);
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
