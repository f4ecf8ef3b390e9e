/*
 * Holds the integer value of a MaxDevicePasswordFailedAttempts element, parsed from its text, plus
 * its tag name and namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MaxDevicePasswordFailedAttemptsElement extends IntegerElement implements TargetNamespace {

    MaxDevicePasswordFailedAttemptsElement(int pValue) {
        super(pValue);
    }

    private static MaxDevicePasswordFailedAttemptsElement createInstance(String pText) {
        // Null gives null; unparseable text is printed to standard error and also gives null, so
        // callers must check the result.
        if (pText != null) try {
            return new MaxDevicePasswordFailedAttemptsElement(Integer.parseInt(pText));
        } catch (NumberFormatException e) {
               System.err.println("Invalid MaxDevicePasswordFailedAttempts: " + pText);
        }
        return null;
    }

    public static MaxDevicePasswordFailedAttemptsElement createInstance(Element pElement) {
        // A childless element is passed as empty text, which fails to parse and so returns null
        // after logging.
        return createInstance(pElement.getChildCount() > 0 ? (String)(pElement.getChild(0)) : "");
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "MaxDevicePasswordFailedAttempts";
    }

}
