/*
 * Supplies the Provision namespace constant that implementing elements return from
 * targetNamespace().
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

interface TargetNamespace {
    Namespace TARGET_NAMESPACE = Namespace.PROVISION;
}
