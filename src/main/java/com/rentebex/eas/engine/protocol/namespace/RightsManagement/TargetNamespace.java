/*
 * Shares one namespace constant, Namespace.RIGHTS_MANAGEMENT, with the element classes that
 * implement it.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

interface TargetNamespace {
    static final Namespace TARGET_NAMESPACE = Namespace.RIGHTS_MANAGEMENT;
}
