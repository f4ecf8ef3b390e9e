/*
 * Names an Enable container in the Notify namespace; like DeviceInfo, it has only a tag name and a
 * namespace, with no fields or factory.
 */
package com.rentebex.eas.engine.protocol.namespace.Notify;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class EnableElement extends ContainerElement
    implements TargetNamespace
{
    // TargetNamespace Implementation
    public Namespace targetNamespace()
    {
        return TARGET_NAMESPACE;
    }
    
    public String tagName()
    {
        return "Enable";
    }
}
