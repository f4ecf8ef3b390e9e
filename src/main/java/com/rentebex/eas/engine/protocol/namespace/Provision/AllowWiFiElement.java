/*
 * Parses an AllowWiFi element's integer text into a boolean element, with the Element overload
 * extracting the first child and the String overload converting it, treating zero as false.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AllowWiFiElement extends BooleanElement implements TargetNamespace {

    private AllowWiFiElement(boolean value) {
        super(value);
    }

    static AllowWiFiElement createInstance(String at) {
        AllowWiFiElement result = null;

        // relax it, if no charData
        if (at != null) {
            try {
                // Any other integer, such as "1" or "7", yields true; bad text is logged and null
                // returned.
                result = new AllowWiFiElement(Integer.parseInt(at) != 0);
            } catch (NumberFormatException e) {
                System.err.println("Invalid AllowWiFi: " + at);
            }
        }

        return result;
    }

    public static AllowWiFiElement createInstance(Element at) {
        // A childless element gives "", which fails to parse and ends as null.
        String charData = (at.getChildCount() > 0 ? (String) at.getChild(0) : "");
        return createInstance(charData);
    }

    // TargetNamespace interfaces

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return "AllowWiFi";
    }
}
