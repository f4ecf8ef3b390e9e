/*
 * Wraps a contact's Birthday date-time text, created from a string or from the first child of a
 * parsed kXML element, and passes it unchanged to the date-time superclass.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class BirthdayElement extends DateTimeElement
    implements TargetNamespace {

    private BirthdayElement(String dateTime) {
        super(dateTime);
    }

    /**
     * Only null is refused; the date-time text is not validated here.
     */
    public static BirthdayElement createInstance(String dateTime) {
        return (dateTime != null) ? new BirthdayElement(dateTime) : null;
    }

    public static BirthdayElement createInstance(Element element) {
        // A childless element becomes "", which still yields an instance.
        String dateTime = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(dateTime);
    }

    /**
     * Declared protected, unlike the public overrides in most sibling classes.
     */
    protected Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    protected String tagName() {
        return "Birthday";
    }
}
