package com.rentebex.eas.engine.protocol.namespace.GAL;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
    A Target Namespace Interface that gives the GAL elements of this package
    their shared target namespace, Namespace.GAL.
*/
interface TargetNamespace {
    /**
     * Interface fields are implicitly public static final and are shared by every implementer.
     */
    Namespace TARGET_NAMESPACE = Namespace.GAL;    
}
