/*
 * Shares Namespace.CAL as the target namespace of all six element classes.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

interface TargetNamespace {
    final Namespace TARGET_NAMESPACE = Namespace.CAL;
}
