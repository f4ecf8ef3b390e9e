/*
 * Wraps the integer count from a CertificateCount tag and builds it from a parsed kxml2 element,
 * returning null instead of throwing when the text is not a number.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class CertificateCountElement
extends IntegerElement
implements TargetNamespace {

    public CertificateCountElement(int value) {
        super(value);
    }

    /**
     * Parses the text as a decimal int. On NumberFormatException, for example with "abc" or an
     * empty string, it prints the text to standard error and returns null.
     */
    private static CertificateCountElement createInstance(String value) {
        if (value != null) {
            try {
                return(new CertificateCountElement(Integer.parseInt(value)));
            } catch (NumberFormatException ex) {
              System.err.println("Invalid CertificateCount: " + value);
            }
        }
        return(null);
    }

    public static CertificateCountElement createInstance(Element element) {
        return(createInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : ""));
    }

    public Namespace targetNamespace() { return(TARGET_NAMESPACE); }

    public String tagName() { return("CertificateCount"); }
}
