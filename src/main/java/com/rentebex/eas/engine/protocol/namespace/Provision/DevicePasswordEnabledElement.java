/*
 * Turns the integer text of a DevicePasswordEnabled node into a boolean element with that tag.
 * Reading the node and parsing the text are split between the public and the package-private
 * factory, the first feeding the second.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * <code>DevicePasswordEnabled</code> element.
 */
public final class DevicePasswordEnabledElement extends BooleanElement
    implements TargetNamespace {

    private DevicePasswordEnabledElement(boolean value) {
        super(value);
    }

    /**
     * Parses the text as an int and maps 0 to false and anything else, such as 1 or -1, to true.
     * Null, non-numeric or overflowing text prints a message and yields null.
     */
    static DevicePasswordEnabledElement createInstance(String value) {
        if (value != null) {
            try {
                return new DevicePasswordEnabledElement
                    (Integer.parseInt(value) == 0 ? false : true);
            }
            catch (NumberFormatException e) {
                // DEBUG
                System.err.println("Invalid DevicePasswordEnabled: " + value);
            }
        }
        return null;
    }

    /**
     * An empty node becomes an empty string here, which parsing rejects, giving null.
     */
    public static DevicePasswordEnabledElement createInstance(Element e) {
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
        return "DevicePasswordEnabled";
    }

}
