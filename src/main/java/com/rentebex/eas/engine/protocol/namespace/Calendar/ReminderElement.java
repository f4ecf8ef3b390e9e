/*
 * Wraps the integer value written under the Reminder_MinsBefore tag. It is built either from text
 * or from a parsed kXML element whose first child holds that text. The element factory passes that
 * text to the string factory, which parses it and returns null when the text is missing or is not
 * a valid integer.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ReminderElement extends IntegerElement
    implements TargetNamespace {

    private ReminderElement(int value) {
        super(value);
    }

    /**
     * Null input returns null without printing. Any text that Integer.parseInt rejects, such as
     * "15m" or "", is printed to standard error and also gives null, so callers must null-check
     * the result.
     */
    public static ReminderElement createInstance(String s) {
        if (s != null) {
            try {
                return new ReminderElement(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                System.err.println("Invalid Reminder: " + s);
            }
        }
        return null;
    }

    public static ReminderElement createInstance(Element element) {
        // An element with no children becomes "", which the string factory rejects, so an empty
        // tag yields null rather than zero.
        String s = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(s);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "Reminder_MinsBefore";
    }
}
