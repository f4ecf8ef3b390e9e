/*
 * Represents the top-level ValidateCert element in two modes. The public constructor builds a
 * request from a certificate chain, a certificate list and a CRL flag. createInstance builds a
 * response from an overall Status and per-certificate Certificate children. Both go through one
 * private constructor, which stores each part and adds it as a child.
 */
package com.rentebex.eas.engine.protocol.namespace.ValidateCert;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 *  The ValidateCert element: a request carries the certificates to validate, a response carries the overall status and a status per certificate. */
public final class ValidateCertElement extends TopLevelElement implements TargetNamespace {

    /**
     * In a request the response fields are null, and in a parsed response the request fields are
     * null.
     */
    public final StatusElement mStatus;
    public final CertificateStatusElement[] mCertificate;
    public final CertificateChainElement mCertificateChain;
    public final CertificatesElement mCertificates;
    public final CheckCRLElement mCheckCRL;

    /**
     * Each field is assigned and then added as a child, in a fixed order: status, certificate
     * results, chain, certificates, CRL flag. This order is the order in which the children are
     * registered.
     */
    private ValidateCertElement(StatusElement status, CertificateStatusElement[] certificate, CertificateChainElement certificateChain, CertificatesElement certificates, CheckCRLElement checkCRL) {
        mStatus = status;
        addChild(status);
        mCertificate = certificate;
        addChild(certificate);
        mCertificateChain = certificateChain;
        addChild(certificateChain);
        mCertificates = certificates;
        addChild(certificates);
        mCheckCRL = checkCRL;
        addChild(checkCRL);
    }

    /**
     * Request form: status and per-certificate results are passed as null.
     */
    public ValidateCertElement(CertificateChainElement certificateChain, CertificatesElement certificates, CheckCRLElement checkCRL) {
        this(null, null, certificateChain, certificates, checkCRL);
    }

    /**
     * Response form, reachable only through createInstance; the chain, certificates and CRL flag
     * are null.
     */
    private ValidateCertElement(StatusElement status, CertificateStatusElement[] certificate){
        this(status, certificate, null, null, null);
    }


    /**
     * Walks the direct children once, casting each to Element. A "Status" child sets the overall
     * status, and if several appear the last one wins; when none appears, status stays null. Each
     * "Certificate" child becomes a CertificateStatusElement, appended in document order. Children
     * with other names are ignored.
     */
    static public ValidateCertElement createInstance(Element element){
        StatusElement status = null;
        Vector<CertificateStatusElement> certificates = new Vector<CertificateStatusElement>();

        int j = element.getChildCount();
        for (int i = 0; i < j; i++) {
            Element child = (Element) element.getChild(i);

            String child_tag = child.getName();
            if (child_tag.equals("Status")) {
                status = StatusElement.createInstance(child);
            }
            else if(child_tag.equals("Certificate")){
                certificates.add(CertificateStatusElement.createInstance(child));
            }
        }

        // No Certificate children yields a zero-length array rather than null.
        return new ValidateCertElement(status, certificates.toArray(new CertificateStatusElement[0]));
    }

    public String tagName() {
        return "ValidateCert";
    }

    /**
     * Returns null; this element supplies no declared namespaces of its own.
     */
    public Namespace[] declaredNamespaces() {
        return null;
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
}
