/*
 * Wraps a string as the DeviceAddress element of the Notify namespace; it has no factory for
 * parsed nodes, so code builds it only from a string.
 */
package com.rentebex.eas.engine.protocol.namespace.Notify;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

public final class DeviceAddressElement extends StringElement
    implements TargetNamespace
{
    public DeviceAddressElement( String value )
    {
        super( value );
    }
    
    // TargetNamespace Implementation
    public Namespace targetNamespace()
    {
        return TARGET_NAMESPACE;
    }
    
    public String tagName()
    {
        return "DeviceAddress";
    }
}
