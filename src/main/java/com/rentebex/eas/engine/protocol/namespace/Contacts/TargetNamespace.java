/*
 * Gives implementing classes in this package the Contacts namespace as TARGET_NAMESPACE.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

interface TargetNamespace {
    Namespace TARGET_NAMESPACE = Namespace.CONTACTS;
}
