/*
 * Represents the top-level Notify element, the root of the Notify namespace tree. createInstance
 * walks a parsed node, turns its Status, Responses and ValidCarrierProfiles children into element
 * objects, and passes them to the three-argument constructor. That constructor forwards to the
 * full one with null Lifetime, DeviceInfo and Enable. The full constructor sets each public field
 * and adds it as a child in a fixed order.
 */
package com.rentebex.eas.engine.protocol.namespace.Notify;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

public final class NotifyElement extends TopLevelElement
    implements TargetNamespace
{
    public final StatusElement      mStatus;
    public final ResponsesElement   mResponses;
    
    public final ValidCarrierProfilesElement    mValidCarrierProfiles;
    
    public final LifetimeElement    mLifetime;
    public final DeviceInfoElement  mDeviceInfo;
    public final EnableElement      mEnable;
    
    
    /**
     * Each value is kept in a public field for direct reads and also added as a child, so the
     * child order is Status, Responses, ValidCarrierProfiles, Lifetime, DeviceInfo, Enable.
     */
    private NotifyElement ( StatusElement                   status,
                            ResponsesElement                responses,
                            ValidCarrierProfilesElement     validCarrierProfiles,
                            LifetimeElement                 lifetime,
                            DeviceInfoElement               deviceInfo,
                            EnableElement                   enable )
    {
        mStatus = status;
        addChild( status );
        
        mResponses = responses;
        addChild( responses );
        
        mValidCarrierProfiles = validCarrierProfiles;
        addChild( validCarrierProfiles );
        
        mLifetime = lifetime;
        addChild( lifetime );
        
        mDeviceInfo = deviceInfo;
        addChild( deviceInfo );
        
        mEnable = enable;
        addChild( enable );
    }
    
    private NotifyElement ( StatusElement                   status,
                            ResponsesElement                responses,
                            ValidCarrierProfilesElement     validCarrierProfiles )
    {
        // A parsed Notify never carries Lifetime, DeviceInfo or Enable, because createInstance
        // uses only this constructor.
        this( status, responses, validCarrierProfiles, null, null, null );
    }


    static public NotifyElement createInstance( Element element )
    {
        StatusElement                   status;
        ResponsesElement                responses;
        ValidCarrierProfilesElement     validCarrierProfiles;
        
        status = null;
        responses = null;
        validCarrierProfiles = null;
        
        int count = element.getChildCount();
        
        // Unrecognised child tags are ignored, a later duplicate replaces an earlier one, and an
        // absent child leaves its argument null.
        for ( int i = 0; i < count; ++i )
        {
            Element child = (Element)element.getChild( i );
            
            String child_tag = child.getName();
            
            if ( child_tag.equals("Status") )
            {
                status = StatusElement.createInstance( child );
                continue;
            }
            
            if ( child_tag.equals("Responses") )
            {
                responses = ResponsesElement.createInstance( child );
                continue;
            }
            
            if ( child_tag.equals("ValidCarrierProfiles") )
            {
                validCarrierProfiles = ValidCarrierProfilesElement.createInstance( child );
                continue;
            }
            
        }
        
        return new NotifyElement( status, responses, validCarrierProfiles );
    }
    
    public Namespace targetNamespace()
    {
        return TARGET_NAMESPACE;
    }
    
    public Namespace[] declaredNamespaces()
    {
        // Returns null instead of an array, so this root element declares no namespaces of its
        // own.
        return null;
    }
    
    public String tagName()
    {
        return "Notify";
    }
}
