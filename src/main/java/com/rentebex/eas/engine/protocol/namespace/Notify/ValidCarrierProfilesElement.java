/*
 * Lists the carrier profiles that a Notify response reports as valid. createInstance collects a
 * CarrierElement for each Carrier child of a parsed node, in document order. The private
 * constructor keeps the resulting array in mCarrier and adds it as a child.
 */
package com.rentebex.eas.engine.protocol.namespace.Notify;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class ValidCarrierProfilesElement extends ContainerElement
    implements TargetNamespace
{
    public final CarrierElement[]   mCarrier;
    
    private ValidCarrierProfilesElement( CarrierElement[] carrier )
    {
        mCarrier = carrier;
        
        addChild( carrier );
    }
    
    static ValidCarrierProfilesElement createInstance( Element element )
    {
        Vector<CarrierElement>  carriers;
        carriers = new Vector<CarrierElement>();
        
        int count = element.getChildCount();
        
        for ( int i = 0; i < count; ++i )
        {
            Element child = (Element)element.getChild( i );
            
            String child_tag = child.getName();
            
            // Children with any other tag are skipped, and a node with no Carrier children yields
            // an empty array rather than null.
            if ( child_tag.equals("Carrier") )
            {
                carriers.add( CarrierElement.createInstance( child ) );
                continue;
            }
        }
        
        // Passing a zero-length array to toArray lets Vector allocate a CarrierElement array of
        // the right size.
        return new ValidCarrierProfilesElement( carriers.toArray( new CarrierElement[0] ) );
    }
    
    // TargetNamespace Implementation
    public Namespace targetNamespace()
    {
        return TARGET_NAMESPACE;
    }
    
    public String tagName()
    {
        return "ValidCarrierProfiles";
    }
    
}
