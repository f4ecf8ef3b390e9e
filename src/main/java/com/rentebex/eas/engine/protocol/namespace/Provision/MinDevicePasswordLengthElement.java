/*
 * Holds the integer value of a MinDevicePasswordLength element, parsed from the element's text,
 * with its tag name and namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MinDevicePasswordLengthElement extends IntegerElement implements TargetNamespace {

    MinDevicePasswordLengthElement(int pValue) {
        super(pValue);
    }

    private static MinDevicePasswordLengthElement createInstance(String pText) {
        // For example "8" yields value 8, while "eight" is logged to standard error and yields
        // null.
        if (pText != null) try {
            return new MinDevicePasswordLengthElement(Integer.parseInt(pText));
        } catch (NumberFormatException e) {
               System.err.println("Invalid MinDevicePasswordLength: " + pText);
        }
        return null;
    }

    public static MinDevicePasswordLengthElement createInstance(Element pElement) {
        // A childless element is treated as empty text, which does not parse, so it returns null.
        return createInstance(pElement.getChildCount() > 0 ? (String)(pElement.getChild(0)) : "");
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "MinDevicePasswordLength";
    }

}
