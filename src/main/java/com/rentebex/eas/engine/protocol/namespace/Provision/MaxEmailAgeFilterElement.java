/*
 * Holds the integer value of a MaxEmailAgeFilter element as parsed from its text; unlike the
 * calendar filter it keeps any integer rather than mapping to fixed constants.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MaxEmailAgeFilterElement extends IntegerElement implements TargetNamespace {

    MaxEmailAgeFilterElement(int pValue) {
        super(pValue);
    }

    private static MaxEmailAgeFilterElement createInstance(String pText) {
        // Bad or missing text is logged and yields null; for example "7" gives value 7, while ""
        // gives null.
        if (pText != null) try {
            return new MaxEmailAgeFilterElement(Integer.parseInt(pText));
        } catch (NumberFormatException e) {
               System.err.println("Invalid MaxEmailAgeFilter: " + pText);
        }
        return null;
    }

    public static MaxEmailAgeFilterElement createInstance(Element pElement) {
        return createInstance(pElement.getChildCount() > 0 ? (String)(pElement.getChild(0)) : "");
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
    
    public String tagName() {
        return "MaxEmailAgeFilter";
    }

}
