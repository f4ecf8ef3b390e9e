/*
 * Holds the text of a ServerId element in the Notify namespace, built from a string or from a
 * parsed node by createInstance, which FolderElement uses for its ServerId child.
 */
package com.rentebex.eas.engine.protocol.namespace.Notify;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ServerIdElement extends StringElement
    implements TargetNamespace
{
    public ServerIdElement( String value )
    {
        super( value );
    }
    
    public static ServerIdElement createInstance( Element element )
    {
        String value;
        
        // A node with no children yields an empty string; otherwise its first child is read as the
        // text.
        if ( element.getChildCount() > 0 )
        {
            value = (String)element.getChild( 0 );
        }
        else
        {
            value = "";
        }
        
        return new ServerIdElement( value );
    }

    // TargetNamespace Implementation
    public Namespace targetNamespace()
    {
        return TARGET_NAMESPACE;
    }
    
    public String tagName()
    {
        return "ServerId";
    }
}
