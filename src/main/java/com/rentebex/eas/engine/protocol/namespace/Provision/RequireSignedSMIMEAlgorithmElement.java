/*
 * Maps the numeric text of a Provision RequireSignedSMIMEAlgorithm element to one of two shared
 * constants, code 0 or 1, by parsing the first child's text and switching on the code.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RequireSignedSMIMEAlgorithmElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "RequireSignedSMIMEAlgorithm";

    public static final RequireSignedSMIMEAlgorithmElement SHA_ALGORITHM = new RequireSignedSMIMEAlgorithmElement(0, "SHA algorithm");
    public static final RequireSignedSMIMEAlgorithmElement MD5_ALGORITHM = new RequireSignedSMIMEAlgorithmElement(1, "MD5 algorithm");

    private RequireSignedSMIMEAlgorithmElement(int val, String desc) {
        super(val, desc);
    }

    private RequireSignedSMIMEAlgorithmElement(String val, String desc) {
        this(Integer.parseInt(val), desc);
    }

    /**
     * Codes other than 0 and 1 are logged to standard error and give null, so callers must handle
     * a null result.
     */
    private static RequireSignedSMIMEAlgorithmElement getInstance(int val) {
        RequireSignedSMIMEAlgorithmElement instance = null;
        switch (val) {
            case 0: instance = SHA_ALGORITHM; break;
            case 1: instance = MD5_ALGORITHM; break;
            default: System.err.println("Unknown RequireSignedSMIMEAlgorithm: " + val); break;
        }
        return instance;
    }

    /**
     * Non-numeric text, including the empty string passed for a childless element, makes
     * Integer.parseInt throw NumberFormatException out of this method.
     */
    static RequireSignedSMIMEAlgorithmElement getInstance(String val) {
        return getInstance(Integer.parseInt(val));
    }

    /**
     * The first child is cast to String, so it must be a text node.
     */
    public static RequireSignedSMIMEAlgorithmElement createInstance(Element element) {
        return getInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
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
