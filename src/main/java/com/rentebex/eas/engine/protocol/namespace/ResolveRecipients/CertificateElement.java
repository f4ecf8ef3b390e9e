/*
 * Holds the text of a Certificate tag as a string element. createInstance uses the element's first
 * child as the value, or an empty string when the element has no children.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class CertificateElement
extends StringElement
implements TargetNamespace {

    CertificateElement(String value) { super(value); }

    public static CertificateElement createInstance(Element element) {
        return(new CertificateElement(element.getChildCount() > 0 ? (String) element.getChild(0) : ""));
    }

    public Namespace targetNamespace() { return(TARGET_NAMESPACE); }

    public String tagName() { return("Certificate"); }
}
