/*
 * Groups the Certificate elements to be validated under a Certificates container in the
 * ValidateCert namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.ValidateCert;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 *  Holds the Certificate elements to be validated. */
public final class CertificatesElement extends ContainerElement implements TargetNamespace {

    public final CertificateElement[] mCertificate;

    /**
     * Keeps the array in mCertificate and also adds it as this container's children.
     */
    public CertificatesElement(CertificateElement[] certificate) {
        mCertificate = certificate;
        addChild(certificate);
    }

    public String tagName() {
        return "Certificates";
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
}
