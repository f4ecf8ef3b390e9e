/*
 * Turns the numeric text of a PasswordRecoveryEnabled element into a boolean flag with its tag
 * name and namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class PasswordRecoveryEnabledElement extends BooleanElement implements TargetNamespace {

    private PasswordRecoveryEnabledElement(boolean pValue) {
        super(pValue);
    }

    static PasswordRecoveryEnabledElement createInstance(String pText) {
        if (pText != null) try {
            // Any nonzero integer counts as true, so "1" and "2" both give true and "0" gives
            // false; non-numeric or empty text is logged and returns null.
            return new PasswordRecoveryEnabledElement(Integer.parseInt(pText) != 0);
        } catch (NumberFormatException e) {
               System.err.println("Invalid PasswordRecoveryEnabled: " + pText);
        }
        return null;
    }

    public static PasswordRecoveryEnabledElement createInstance(Element pElement) {
        return createInstance(pElement.getChildCount() > 0 ? (String)(pElement.getChild(0)) : "");
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "PasswordRecoveryEnabled";
    }

}
