/*
 * Wraps an int as the Lifetime element of the Notify namespace through the IntegerElement base; it
 * has no parsing factory, so code builds it only from a value.
 */
package com.rentebex.eas.engine.protocol.namespace.Notify;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class LifetimeElement extends IntegerElement
    implements TargetNamespace
{
    public LifetimeElement( int value )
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
        return "Lifetime";
    }
}
