/*
 * Holds the integer value of a MaxInactivityTimeDeviceLock element, parsed from the element's
 * text, along with its tag name and namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MaxInactivityTimeDeviceLockElement extends IntegerElement implements TargetNamespace {

    MaxInactivityTimeDeviceLockElement(int pValue) {
        super(pValue);
    }

    private static MaxInactivityTimeDeviceLockElement createInstance(String pText) {
        // Unparseable text is printed to standard error and, like null text, produces null instead
        // of an element.
        if (pText != null) try {
            return new MaxInactivityTimeDeviceLockElement(Integer.parseInt(pText));
        } catch (NumberFormatException e) {
               System.err.println("Invalid MaxInactivityTimeDeviceLock: " + pText);
        }
        return null;
    }

    public static MaxInactivityTimeDeviceLockElement createInstance(Element pElement) {
        // With no children the text is empty, which fails to parse, so an empty element returns
        // null.
        return createInstance(pElement.getChildCount() > 0 ? (String)(pElement.getChild(0)) : "");
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "MaxInactivityTimeDeviceLock";
    }

}
