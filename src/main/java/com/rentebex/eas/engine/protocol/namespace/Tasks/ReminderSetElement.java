package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Parses the Tasks ReminderSet flag. Instances exist only through createInstance, which returns
 * null for absent or unparsable input.
 */
public final class ReminderSetElement extends BooleanElement implements TargetNamespace {

    private ReminderSetElement(boolean value) {
        super(value);
    }

    /**
     *  A parameter of this method, <i>value</i>, can be either 1, 0 or null. The value 1 means the reminder is set whereas the value 0 means it's not. In case the element isn't provided, the value should be null. */
    public static ReminderSetElement createInstance(String value) {
        // Any nonzero integer means set: "1", "2" and "-1" all give true. Only "0" gives false.
        if (value != null) {

            try {
                return new ReminderSetElement(Integer.parseInt(value) != 0);
            } catch (NumberFormatException e) {
                System.err.println("Invalid ReminderSet: " + value);
            }
        }

        return null;
    }

    public static ReminderSetElement createInstance(Element element) {
        // Only the first child is read, and it must be text or the cast fails. An empty element
        // passes "", which fails to parse and yields null.
        return createInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
    }

    public String tagName() {
        return "ReminderSet";
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
}
