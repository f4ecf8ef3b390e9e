/*
 * Provides the AIR_NOTIFY namespace as a shared constant to this package-private interface's
 * implementers.
 */
package com.rentebex.eas.engine.protocol.namespace.Notify;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

interface
TargetNamespace
{
    /**
     * Interface fields are implicitly static and final, so implementers can use this name without
     * qualifying it.
     */
    Namespace   TARGET_NAMESPACE = Namespace.AIR_NOTIFY;
}
