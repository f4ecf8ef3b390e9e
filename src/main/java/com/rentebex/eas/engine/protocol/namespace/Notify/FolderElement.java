/*
 * Models one Folder result inside a Notify Responses list, pairing a Status with a ServerId.
 * createInstance reads both from a parsed node and passes them to the private constructor, which
 * stores each in a public field and adds it as a child.
 */
package com.rentebex.eas.engine.protocol.namespace.Notify;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class FolderElement extends ContainerElement
    implements TargetNamespace
{
    public final StatusElement      mStatus;
    public final ServerIdElement    mServerId;
    
    private FolderElement ( StatusElement   status,
                            ServerIdElement serverId )
    {
        mStatus = status;
        
        // Status is added before ServerId, so the child order is fixed here whatever order the
        // source node used.
        addChild( status );
        
        mServerId = serverId;
        
        addChild( serverId );
    }
    
    static FolderElement createInstance( Element element )
    {    
        StatusElement   status;
        ServerIdElement serverId;
        
        status = null;
        serverId = null;
        
        int count = element.getChildCount();
        
        // Children with other tags are skipped, a repeated tag overwrites the earlier value, and a
        // missing tag leaves its field null.
        for ( int i = 0; i < count; ++i )
        {
            Element child = (Element)element.getChild( i );
            
            String child_tag = child.getName();
            
            if ( child_tag.equals("Status") )
            {
                status = StatusElement.createInstance( child );
                continue;
            }
            
            if ( child_tag.equals("ServerId") )
            {
                serverId = ServerIdElement.createInstance( child );
                continue;
            }
        }
                
        return new FolderElement( status, serverId );
    }
    
    // TargetNamespace Implementation
    public Namespace targetNamespace()
    {
        return TARGET_NAMESPACE;
    }
    
    public String tagName()
    {
        return "Folder";
    }
}
