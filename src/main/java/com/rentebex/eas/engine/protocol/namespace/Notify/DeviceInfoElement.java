/*
 * Names a DeviceInfo container in the Notify namespace; it declares no fields or factory, so its
 * content is whatever callers add through ContainerElement.
 */
package com.rentebex.eas.engine.protocol.namespace.Notify;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class DeviceInfoElement extends ContainerElement
    implements TargetNamespace
{
    // TargetNamespace Implementation
    public Namespace targetNamespace()
    {
        return TARGET_NAMESPACE;
    }
    
    public String tagName()
    {
        return "DeviceInfo";
    }
}
