/*
 * Holds the integer value of a MinDevicePasswordComplexCharacters element, parsed from the
 * element's text, together with its tag name and namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MinDevicePasswordComplexCharactersElement extends IntegerElement implements TargetNamespace {

    MinDevicePasswordComplexCharactersElement(int pValue) {
        super(pValue);
    }

    private static MinDevicePasswordComplexCharactersElement createInstance(String pValueString) {
        // Any int that Integer.parseInt accepts is kept as is, including zero or negatives; text
        // it rejects is logged and yields null, as does null text.
        if (pValueString != null) try {
            return new MinDevicePasswordComplexCharactersElement(Integer.parseInt(pValueString));
        } catch (NumberFormatException e) {
            System.err.println("Invalid MinDevicePasswordComplexCharacters: " + pValueString);
        }
        return null;
    }

    public static MinDevicePasswordComplexCharactersElement createInstance(Element pElement) {
        // An element with no children becomes empty text and so returns null.
        return createInstance(pElement.getChildCount() > 0 ? (String)(pElement.getChild(0)) : "");
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "MinDevicePasswordComplexCharacters";
    }

}
