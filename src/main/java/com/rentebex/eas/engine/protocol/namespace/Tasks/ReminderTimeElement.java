/*
 * Wraps the text of a Tasks ReminderTime element as a date-time value; the Element overload pulls
 * out the first child's text and hands it to the String overload, which does the construction.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ReminderTimeElement extends DateTimeElement implements TargetNamespace {

    private ReminderTimeElement(String value) {
        super(value);
    }

    /**
     * Only a null argument yields null; any other string, including an empty one, is passed to the
     * date-time base unchecked here.
     */
    public static ReminderTimeElement createInstance(String value) {
        return (value != null) ? new ReminderTimeElement(value) : null;
    }

    /**
     * A childless element passes "" rather than null, so it still produces an instance.
     */
    public static ReminderTimeElement createInstance(Element element) {
        return createInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
    }

    public String tagName() {
        return "ReminderTime";
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
}
