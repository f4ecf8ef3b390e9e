/*
 * Maps the numeric text of a Provision RequireEncryptionSMIMEAlgorithm element to one of five
 * shared constants with codes 0 through 4. createInstance takes the element's first child as text,
 * getInstance(String) parses it, and getInstance(int) picks the matching constant.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RequireEncryptionSMIMEAlgorithmElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "RequireEncryptionSMIMEAlgorithm";

    public static final RequireEncryptionSMIMEAlgorithmElement _3DES_ALGORITHM = new RequireEncryptionSMIMEAlgorithmElement(0, "3DES algorithm");
    public static final RequireEncryptionSMIMEAlgorithmElement DES_ALGORITHM = new RequireEncryptionSMIMEAlgorithmElement(1, "DES algorithm");
    public static final RequireEncryptionSMIMEAlgorithmElement RC2128BIT = new RequireEncryptionSMIMEAlgorithmElement(2, "RC2128bit");
    public static final RequireEncryptionSMIMEAlgorithmElement RC264BIT = new RequireEncryptionSMIMEAlgorithmElement(3, "RC264bit");
    public static final RequireEncryptionSMIMEAlgorithmElement RC240BIT = new RequireEncryptionSMIMEAlgorithmElement(4, "RC240bit");

    private RequireEncryptionSMIMEAlgorithmElement(int val, String desc) {
        super(val, desc);
    }

    private RequireEncryptionSMIMEAlgorithmElement(String val, String desc) {
        this(Integer.parseInt(val), desc);
    }

    /**
     * A code outside 0 to 4 is logged to standard error and null is returned. For example, 5 gives
     * null, while 2 gives RC2128BIT.
     */
    private static RequireEncryptionSMIMEAlgorithmElement getInstance(int val) {
        RequireEncryptionSMIMEAlgorithmElement instance = null;
        switch (val) {
            case 0: instance = _3DES_ALGORITHM; break;
            case 1: instance = DES_ALGORITHM; break;
            case 2: instance = RC2128BIT; break;
            case 3: instance = RC264BIT; break;
            case 4: instance = RC240BIT; break;
            default: System.err.println("Unknown RequireEncryptionSMIMEAlgorithm: " + val); break;
        }
        return instance;
    }

    /**
     * Integer.parseInt throws NumberFormatException for non-numeric text, and this method lets it
     * propagate rather than returning null.
     */
    static RequireEncryptionSMIMEAlgorithmElement getInstance(String val) {
        return getInstance(Integer.parseInt(val));
    }

    /**
     * The first child must be a text node, since it is cast to String. An element with no children
     * passes the empty string, so parsing throws.
     */
    public static RequireEncryptionSMIMEAlgorithmElement createInstance(Element element) {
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
