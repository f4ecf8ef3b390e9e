/*
 * Turns the text of a Provision RequireDeviceEncryption element into a BooleanElement, where any
 * integer other than zero means true.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RequireDeviceEncryptionElement extends BooleanElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "RequireDeviceEncryption";

    private RequireDeviceEncryptionElement(boolean val) {
        super(val);
    }

    /**
     * Null input returns null without logging, and non-integer text is logged to standard error
     * and also gives null. For example, "1" gives true and "0" gives false.
     */
    static RequireDeviceEncryptionElement createInstance(String val) {
        if (val != null) {
            try {
                return new RequireDeviceEncryptionElement(Integer.parseInt(val) != 0);
            } catch (NumberFormatException e) {
                System.err.println("Invalid RequireDeviceEncryption: " + val);
            }
        }

        return null;
    }

    /**
     * The first child is cast to String. A childless element passes the empty string, which fails
     * parsing and yields null.
     */
    public static RequireDeviceEncryptionElement createInstance(Element element) {
        return createInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
