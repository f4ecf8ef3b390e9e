/*
 * Holds the text of one Carrier element in the Notify namespace, built either directly from a
 * string or from a parsed kXML node by createInstance.
 */
package com.rentebex.eas.engine.protocol.namespace.Notify;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class CarrierElement extends StringElement
    implements TargetNamespace
{
    public CarrierElement( String value )
    {
        super( value );
    }
    
    public static CarrierElement createInstance( Element element )
    {
        String value;
        
        // A Carrier node with no children becomes an empty string rather than null; otherwise its
        // first child is taken as the text.
        if ( element.getChildCount() > 0 )
        {
            value = (String)element.getChild( 0 );
        }
        else
        {
            value = "";
        }
        
        return new CarrierElement( value );
    }

    // TargetNamespace Implementation
    public Namespace targetNamespace()
    {
        return TARGET_NAMESPACE;
    }
    
    public String tagName()
    {
        return "Carrier";
    }
}
