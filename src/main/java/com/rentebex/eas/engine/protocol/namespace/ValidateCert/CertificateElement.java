/*
 * A Certificate element in the ValidateCert namespace carrying one string value, created through
 * its public constructor, with no parsing factory.
 */
package com.rentebex.eas.engine.protocol.namespace.ValidateCert;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

public final class CertificateElement extends StringElement implements TargetNamespace {

    public CertificateElement(String value) {
        super(value);
    }

    public String tagName() {
        return "Certificate";
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
}
