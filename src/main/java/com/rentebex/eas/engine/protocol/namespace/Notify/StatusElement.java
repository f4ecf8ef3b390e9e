/*
 * Maps numeric Notify status codes to shared StatusElement objects, each carrying a code and a
 * text description held by the EnumerationElement base. Ten constants cover codes 1 to 10.
 * createInstance takes a parsed node's text, the String getInstance parses it to an int, and the
 * private int getInstance picks the matching constant.
 */
package com.rentebex.eas.engine.protocol.namespace.Notify;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StatusElement extends EnumerationElement
    implements TargetNamespace
{
    /**
     * Known codes map to shared instances, so a parsed status of 1 is the same object as SUCCESS
     * and can be compared with ==.
     */
    public static final StatusElement   SUCCESS = new StatusElement( 1,"Successful.");
    
    public static final StatusElement   INCORRECT_REQUEST = new StatusElement( 2,
                                            "Incorrectly formatted protocol request.");

    public static final StatusElement   BINDING_ALL_FAILURE = new StatusElement( 3,
                                            "Failed to set all folder bindings.");

    public static final StatusElement   DEVICE_INFO_LOAD_SAVE_FAILURE = new StatusElement( 4,
                                            "Failed to load or save device information. ");

    public static final StatusElement   INVALID_PROFILE_NAME = new StatusElement( 5,
                                            "The specified profile name was invalid.");

    public static final StatusElement   BINDING_FAILURE = new StatusElement( 6,
                                            "Failed to set the binding on a folder.");

    public static final StatusElement   NOT_SUPPORTED = new StatusElement( 7,
                                            "The Exchange server does not support notifications.");

    public static final StatusElement   SERVER_ERROR = new StatusElement( 8,
                                            "Internal server error.");

    public static final StatusElement   DEVICE_PROVISION_INFO_SAVE_FAILURE = new StatusElement( 9,
                                            "Failed to save device provisioning information.");
    
    public static final StatusElement   NOT_PROVISIONED = new StatusElement( 10,
                                            "The device has not been provisioned yet.");
    
    /**
     * The constructor is private, so instances arise only from these constants and from the
     * default branch of getInstance.
     */
    private StatusElement( int value, String description )
    {
        super( value, description );
    }
    
    private static StatusElement getInstance( int value )
    {
        StatusElement status = null;

        // For example, a value of 6 returns BINDING_FALURE itself, while 42 returns a new object
        // with code 42 and the description Unknown status.
        switch(value)
        {
        case 1:
            status = SUCCESS;
            break;
            
        case 2:
            status = INCORRECT_REQUEST;
            break;
        
        case 3:
            status = BINDING_ALL_FAILURE;
            break;
            
        case 4:
            status = DEVICE_INFO_LOAD_SAVE_FAILURE;
            break;
            
        case 5:
            status = INVALID_PROFILE_NAME;
            break;
        
        case 6:
            status = BINDING_FAILURE;
            break;
            
        case 7:
            status = NOT_SUPPORTED;
            break;
            
        case 8:
            status = SERVER_ERROR;
            break;
        
        case 9:
            status = DEVICE_PROVISION_INFO_SAVE_FAILURE;
            break;
            
        case 10:
            status = NOT_PROVISIONED;
            break;
            
        // Unknown codes get a fresh instance on every call, so two parsed unknown statuses with
        // the same code are different objects, and neither is identical to any constant.
        default:
            status = new StatusElement( value, "Unknown status");
            break;
        }
        
        return status;
    }
    
    static StatusElement getInstance( String value )
    {
        // Integer.parseInt throws NumberFormatException when the text is not a decimal integer.
        return getInstance( Integer.parseInt( value ) );
    }
    
    public static StatusElement createInstance( Element element )
    {  
        String value;
        
        // An element without children gives an empty string, which is still handed to getInstance
        // for parsing.
        if ( element.getChildCount() > 0 )
        {
            value = (String)element.getChild( 0 );
        }
        else
        {
            value = "";
        }
        
        return getInstance( value );
    }
    
    // TargetNamespace Implementation
    public Namespace targetNamespace()
    {
        return TARGET_NAMESPACE;
    }
    
    public String tagName()
    {
        return "Status";
    }

}
