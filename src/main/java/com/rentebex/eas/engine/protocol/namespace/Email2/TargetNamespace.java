package com.rentebex.eas.engine.protocol.namespace.Email2;

import com.rentebex.eas.engine.protocol.namespace.Namespace;

/*package*/ interface TargetNamespace {
    // Constants
    public static final Namespace TARGET_NAMESPACE = Namespace.EMAIL2;

}
