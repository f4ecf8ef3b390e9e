/*
 * Integer option naming which certificate form a request wants. It has no parsing factory, so
 * instances come only from the shared constants or the public constructor.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class CertificateRetrievalElement
extends IntegerElement
implements TargetNamespace {

    /**
     * These predefined instances hold 1, 2 and 3, and the public constructor still accepts any
     * other int.
     */
    public static final CertificateRetrievalElement NO_CERTIFICATE = new CertificateRetrievalElement(1);
    public static final CertificateRetrievalElement X509_CERTIFICATE = new CertificateRetrievalElement(2);
    public static final CertificateRetrievalElement CERTIFICATE = new CertificateRetrievalElement(3);

    public CertificateRetrievalElement(int value) {
        super(value);
    }

    public Namespace targetNamespace() { return(TARGET_NAMESPACE); }

    public String tagName() { return("CertificateRetrieval"); }
}
