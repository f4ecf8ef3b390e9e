package com.rentebex.eas.engine.protocol.namespace.ValidateCert;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 *  A flag indicating whether to check the certificate revocation list as a part of identity validation. */
public final class CheckCRLElement extends IntegerElement implements TargetNamespace {

    /**
     * The value is sent as given; no range check is made here.
     */
    public CheckCRLElement(int value) {
        super(value);
    }

    public String tagName() {
        return "CheckCRL";
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
}
