package com.rentebex.eas.engine.protocol.namespace.Ping;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * The target namespace for all elements in the package.
 */
interface TargetNamespace {
    /**
     * Shared by every element in this package, so all of them report the Ping namespace.
     */
    Namespace TARGET_NAMESPACE = Namespace.PING;
}
