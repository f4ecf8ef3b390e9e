/*
 * Groups the Certificate elements of a chain under a CertificateChain container in the
 * ValidateCert namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.ValidateCert;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 *  Holds the Certificate elements of the certificate chain to be validated. */
public final class CertificateChainElement extends ContainerElement implements TargetNamespace {

    public final CertificateElement[] mCertificate;

    /**
     * Stores the array as a public field and also registers it as this container's children, so
     * both views refer to the same array.
     */
    public CertificateChainElement(CertificateElement[] certificate) {
        mCertificate = certificate;
        addChild(certificate);
    }

    public String tagName() {
        return "CertificateChain";
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
}
