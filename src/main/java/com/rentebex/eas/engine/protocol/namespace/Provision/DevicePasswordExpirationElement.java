/*
 * Turns the integer text of a DevicePasswordExpiration node into an integer element with that tag.
 * The node-based factory supplies the text and the string-based factory parses it into the stored
 * value.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * <code>DevicePasswordExpiration</code> element.
 */
public final class DevicePasswordExpirationElement extends IntegerElement
    implements TargetNamespace {

    private DevicePasswordExpirationElement(int value) {
        super(value);
    }

    /**
     * Keeps the parsed int as is, so "30" stores 30. Null gives null, and text that is not an int,
     * or too large for one, prints a message and yields null.
     */
    static DevicePasswordExpirationElement createInstance(String value) {
        if (value != null) {
            try {
                return new DevicePasswordExpirationElement
                    (Integer.parseInt(value));
            }
            catch (NumberFormatException e) {
                // DEBUG
                System.err.println("Invalid DevicePasswordExpiration: " + value);
            }
        }
        return null;
    }

    /**
     * A node with no children is read as "0", so it yields an element holding 0 rather than null,
     * unlike the factories that pass an empty string.
     */
    public static DevicePasswordExpirationElement createInstance(Element e) {
        return createInstance((e.getChildCount() > 0) ?
            (String)e.getChild(0) : "0");
    }

    //
    // interface Element
    //
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "DevicePasswordExpiration";
    }

}
