/*
 * Wraps a string as the FriendlyName element of the Notify namespace; it has no parsing factory,
 * so instances come only from the constructor.
 */
package com.rentebex.eas.engine.protocol.namespace.Notify;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

public final class FriendlyNameElement extends StringElement
    implements TargetNamespace
{
    public FriendlyNameElement( String value )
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
        return "FriendlyName";
    }
}
