/*
 * Turns the integer text of a DevicePasswordHistory node into an integer element with that tag.
 * The public factory reads the node's first child and hands the text to the string-based factory
 * for parsing.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * <code>DevicePasswordHistory</code> element.
 */
public final class DevicePasswordHistoryElement extends IntegerElement
    implements TargetNamespace {

    private DevicePasswordHistoryElement(int value) {
        super(value);
    }

    /**
     * Stores the parsed int unchanged, for example "5" becomes 5. Null gives null, while
     * non-numeric or out-of-range text prints a message and gives null.
     */
    static DevicePasswordHistoryElement createInstance(String value) {
        if (value != null) {
            try {
                return new DevicePasswordHistoryElement
                    (Integer.parseInt(value));
            }
            catch (NumberFormatException e) {
                // DEBUG
                System.err.println("Invalid DevicePasswordHistory: " + value);
            }
        }
        return null;
    }

    /**
     * With no children the empty string passed on fails to parse, so the result is null, not an
     * element holding 0.
     */
    public static DevicePasswordHistoryElement createInstance(Element e) {
        return createInstance((e.getChildCount() > 0) ?
            (String)e.getChild(0) : "");
    }

    //
    // interface Element
    //
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "DevicePasswordHistory";
    }

}
