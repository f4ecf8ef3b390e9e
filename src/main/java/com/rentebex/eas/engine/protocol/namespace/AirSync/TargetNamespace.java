package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * Defines the target namespace of this namespace.
 */
/*default*/ interface TargetNamespace {
    /**
     * Every AirSync element in this package returns this namespace from targetNamespace().
     */
    static final Namespace TARGET_NAMESPACE = Namespace.AIR_SYNC;
}
