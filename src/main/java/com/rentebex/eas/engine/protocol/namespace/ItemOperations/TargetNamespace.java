package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * Defines the target namespace of this namespace.
 */
/*default*/ interface TargetNamespace {
    static final Namespace TARGET_NAMESPACE = Namespace.ITEM_OPERATIONS;
}
