package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * Package private interface used to define the target namespace of the elements defined in this package
 */
interface TargetNamespace {
    /**
     * Implemented by every element here so that targetNamespace() returns Namespace.EMAIL.
     */
    static final Namespace TARGET_NAMESPACE = Namespace.EMAIL;
}
