/*
 * Turns the integer text of a DeviceEncryptionEnabled node into a boolean element with that tag.
 * The public node-based factory extracts the first child's text and delegates to the
 * package-private string-based factory, which parses it.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * <code>DeviceEncryptionEnabled</code> element.
 */
public final class DeviceEncryptionEnabledElement extends BooleanElement
    implements TargetNamespace {

    private DeviceEncryptionEnabledElement(boolean value) {
        super(value);
    }

    /**
     * A zero value gives false and every other integer, negative ones included, gives true. Null
     * gives null, and unparsable or out-of-range text prints a message before returning null.
     */
    static DeviceEncryptionEnabledElement createInstance(String value) {
        if (value != null) {
            try {
                return new DeviceEncryptionEnabledElement
                    (Integer.parseInt(value) == 0 ? false : true);
            }
            catch (NumberFormatException e) {
                // DEBUG
                System.err.println("Invalid DeviceEncryptionEnabled: " + value);
            }
        }
        return null;
    }

    /**
     * With no children the empty string is passed on, so the result is null.
     */
    public static DeviceEncryptionEnabledElement createInstance(Element e) {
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
        return "DeviceEncryptionEnabled";
    }

}
