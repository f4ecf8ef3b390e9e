/*
 * Converts the text of an AllowUnsignedInstallationPackages element into a boolean element, with
 * zero meaning false and any other integer true. Text comes from the first child via the Element
 * overload; the String overload parses it and returns null rather than throwing on bad text.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AllowUnsignedInstallationPackagesElement extends BooleanElement implements TargetNamespace {

    private AllowUnsignedInstallationPackagesElement(boolean value) {
        super(value);
    }

    static AllowUnsignedInstallationPackagesElement createInstance(String at) {
        AllowUnsignedInstallationPackagesElement result = null;

        // relax it, if no charData
        if (at != null) {
            // "0" yields false, "1" true; text like "false" triggers the catch, prints "Invalid
            // AllowUnsignedInstallationPackages: false" and returns null.
            try {
                result = new AllowUnsignedInstallationPackagesElement(Integer.parseInt(at) != 0);
            } catch (NumberFormatException e) {
                System.err.println("Invalid AllowUnsignedInstallationPackages: " + at);
            }
        }

        return result;
    }

    public static AllowUnsignedInstallationPackagesElement createInstance(Element at) {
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
        return "AllowUnsignedInstallationPackages";
    }
}
