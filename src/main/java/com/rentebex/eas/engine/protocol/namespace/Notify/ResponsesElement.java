/*
 * Collects the Folder results of a Notify response into an array. createInstance scans a parsed
 * node and builds a FolderElement for each Folder child in document order. It gives the array to
 * the private constructor, which keeps it in mFolders and adds it as a child.
 */
package com.rentebex.eas.engine.protocol.namespace.Notify;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class ResponsesElement extends ContainerElement
    implements TargetNamespace
{
    public final FolderElement[]    mFolders;
    
    private ResponsesElement( FolderElement[] folders )
    {
        mFolders = folders;
        
        // The whole array goes to addChild in a single call.
        addChild( folders );
    }
    
    static ResponsesElement createInstance( Element element)
    {
        Vector<FolderElement>   folders;
        folders = new Vector<FolderElement>();
        
        int count = element.getChildCount();
        
        for ( int i = 0; i < count; ++i )
        {
            Element child = (Element)element.getChild( i );
            
            String child_tag = child.getName();
            
            // Only Folder children count; with none, the result is an empty array, not null.
            if ( child_tag.equals("Folder") )
            {
                folders.add( FolderElement.createInstance( child ) );
                continue;
            }
        }
        
        return new ResponsesElement( folders.toArray( new FolderElement[0] ) );
    }
    
    // TargetNamespace Implementation
    public Namespace targetNamespace()
    {
        return TARGET_NAMESPACE;
    }
    
    public String tagName()
    {
        return "Responses";
    }
}
