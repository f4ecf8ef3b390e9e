/*
 * Models one meeting attendee as a container of name, email, status and type child elements. One
 * factory builds from plain strings for outgoing data and never sets a status. The other walks a
 * parsed element's children and picks each child by its tag constant. Every child comes from its
 * own type's factory and is kept both in a public field and as a container child.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AttendeeElement extends ContainerElement implements TargetNamespace {

    static public final String ELEMENT_TAG = "Attendee";

    /**
     * Name and email are required: if either string is null, its factory returns null, the pair is
     * logged, and no attendee is built. Type is optional, and a null or unrecognized type string
     * just leaves it null.
     */
    static public AttendeeElement createInstance(String name, String email, String type) {
        AttendeeNameElement AttendeeName = AttendeeNameElement.createInstance(name);
        AttendeeEmailElement AttendeeEmail = AttendeeEmailElement.createInstance(email);
        AttendeeTypeElement AttendeeType = AttendeeTypeElement.createInstance(type);
        if ((AttendeeName == null) || (AttendeeEmail == null)) {
            System.err.println(String.format("Required: AttendeeName[%s], AttendeeEmail[%s]", name, email));
            return null;
        }
        return new AttendeeElement(AttendeeName, AttendeeEmail, null, AttendeeType);
    }

    /**
     * This parsing factory enforces no required fields, so any child that is missing stays null.
     * Every child node is cast to Element, so the parsed content here has to consist of element
     * nodes only.
     */
    static AttendeeElement createInstance(Element e) {
        AttendeeNameElement AttendeeName = null;
        AttendeeEmailElement AttendeeEmail = null;
        AttendeeStatusElement AttendeeStatus = null;
        AttendeeTypeElement AttendeeType = null;
        int count = e.getChildCount();
        for (int i = 0; i < count; ++i) {
            Element e0 = (Element) e.getChild(i);
            String eTag0 = e0.getName();
            if (eTag0.equals(AttendeeNameElement.ELEMENT_TAG)) {
                AttendeeName = AttendeeNameElement.createInstance(e0);
            } else if (eTag0.equals(AttendeeEmailElement.ELEMENT_TAG)) {
                AttendeeEmail = AttendeeEmailElement.createInstance(e0);
            } else if (eTag0.equals(AttendeeStatusElement.ELEMENT_TAG)) {
                AttendeeStatus = AttendeeStatusElement.createInstance(e0);
            } else if (eTag0.equals(AttendeeTypeElement.ELEMENT_TAG)) {
                AttendeeType = AttendeeTypeElement.createInstance(e0);
            }
        }
        return new AttendeeElement(AttendeeName, AttendeeEmail, AttendeeStatus, AttendeeType);
    }

    public final AttendeeEmailElement mEmail;
    public final AttendeeNameElement mName;
    public final AttendeeStatusElement mStatus;
    public final AttendeeTypeElement mType;

    /**
     * Children are added in the fixed order email, name, status, type, regardless of the parameter
     * order.
     */
    private AttendeeElement(AttendeeNameElement name, AttendeeEmailElement email, AttendeeStatusElement status, AttendeeTypeElement type) {
        this.mEmail = email;
        addChild(email);
        this.mName = name;
        addChild(name);
        this.mStatus = status;
        addChild(status);
        this.mType = type;
        addChild(type);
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
