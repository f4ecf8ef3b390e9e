/*
 * Maps the integer text of an AllowSMIMEEncryptionAlgorithmNegotiation element to one of three
 * shared constants covering no negotiation, strong-only and any algorithm. createInstance reads
 * the first child as text, the String overload parses it, and the private int lookup returns the
 * matching constant or null.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AllowSMIMEEncryptionAlgorithmNegotiationElement extends EnumerationElement implements TargetNamespace {

    /**
     * Callers may compare parsed values against these constants with ==, since the lookup returns
     * only these instances or null.
     */
    public static final AllowSMIMEEncryptionAlgorithmNegotiationElement NONE = new AllowSMIMEEncryptionAlgorithmNegotiationElement(0, "Do not negotiate");
    public static final AllowSMIMEEncryptionAlgorithmNegotiationElement STRONG_ONLY = new AllowSMIMEEncryptionAlgorithmNegotiationElement(1, "negotiate a strong algorithm");
    public static final AllowSMIMEEncryptionAlgorithmNegotiationElement ALL = new AllowSMIMEEncryptionAlgorithmNegotiationElement(2, "negotiate any algorithm");

    private AllowSMIMEEncryptionAlgorithmNegotiationElement(int value, String description) {
        super(value, description);
    }

    /**
     * Values outside 0 to 2 are logged and yield null; for example 5 prints "Unknown
     * AllowSMIMEEncryption: 5", a shorter label than the tag name.
     */
    private static AllowSMIMEEncryptionAlgorithmNegotiationElement getInstance(int value) {
        AllowSMIMEEncryptionAlgorithmNegotiationElement result;

        switch (value) {
        case 0:
            result = NONE;
            break;

        case 1:
            result = STRONG_ONLY;
            break;

        case 2:
            result = ALL;
            break;

        default:
            System.err.println("Unknown AllowSMIMEEncryption: " + value);
            result = null;
            break;
        }

        return result;
    }

    static AllowSMIMEEncryptionAlgorithmNegotiationElement getInstance(String at) {
        // Non-integer text, including "" from a childless element, throws NumberFormatException
        // from Integer.parseInt, which propagates to the caller.
        return getInstance(Integer.parseInt(at));
    }

    public static AllowSMIMEEncryptionAlgorithmNegotiationElement createInstance(Element at) {
        String charData = (at.getChildCount() > 0 ? (String) at.getChild(0) : "");
        return getInstance(charData);
    }

    // TargetNamespace interfaces

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return "AllowSMIMEEncryptionAlgorithmNegotiation";
    }
}
