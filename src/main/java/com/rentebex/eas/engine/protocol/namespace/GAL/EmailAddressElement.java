/*
 * Wraps the text of an EmailAddress element as a StringElement bound to the GAL namespace shared
 * via TargetNamespace.
 */
package com.rentebex.eas.engine.protocol.namespace.GAL;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
*   
*   EmailAddressElement := STag BODY ETag.
*   STag        := '<EmailAddress>'.
*   BODY        := (TEXT | /* empty * /)
*   ETag        := '</EmailAddress>'.
*/

public final class EmailAddressElement extends StringElement
    implements TargetNamespace 
{
    public final static String ELEMENT_TAG = "EmailAddress";
    
    
    public EmailAddressElement(String text) {
        super(text);
    }

    public static EmailAddressElement createInstance(Element element) 
    {
        // A childless element maps to empty text rather than null; any child after the first is
        // ignored, and the first must be a text node for the String cast to succeed.
        String text = "";
        
        if (element.getChildCount() > 0) {
            text = (String)(element.getChild(0));
        }
            
        return new EmailAddressElement(text);
    }
    
    public static String fullName() 
    {
        // Qualified name: namespace value, a colon, then EmailAddress.
        return TARGET_NAMESPACE.value() + ":"+ELEMENT_TAG;
    }
    
    public String tagName() 
    {
        return ELEMENT_TAG;
    }

    public Namespace targetNamespace() 
    {
        return TARGET_NAMESPACE;
    }

}
