/*
 * Wraps a calendar item's StartTime date-time text, built from a string or from the first child of
 * a parsed kXML element, and passes the text unchanged to the date-time superclass.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StartTimeElement extends DateTimeElement
    implements TargetNamespace {

    private StartTimeElement(String dateTime) {
        super(dateTime);
    }

    public static StartTimeElement createInstance(String dateTime) {
        // Only null is refused here; the date-time format is not checked at this point.
        return (dateTime != null) ? new StartTimeElement(dateTime) : null;
    }

    public static StartTimeElement createInstance(Element element) {
        // A childless element becomes "", so an empty tag still produces an instance rather than
        // null.
        String dateTime = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(dateTime);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "StartTime";
    }
}
