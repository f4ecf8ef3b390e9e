/*
 * Carries a Phone element's text in the GAL namespace; tagName and targetNamespace let the base
 * class label it on output.
 */
package com.rentebex.eas.engine.protocol.namespace.GAL;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
*   
*   PhoneElement := STag BODY ETag.
*   STag        := '<Phone>'.
*   BODY        := (TEXT | /* empty * /)
*   ETag        := '</Phone>'.
*/

public final class PhoneElement extends StringElement
    implements TargetNamespace 
{
    public final static String ELEMENT_TAG = "Phone";
    
    
    public PhoneElement(String text) {
        super(text);
    }

    public static PhoneElement createInstance(Element element) 
    {
        // Empty string is kept when there are no children; the first child must be text, and any
        // further children are ignored.
        String text = "";
        
        if (element.getChildCount() > 0) {
            text = (String)(element.getChild(0));
        }
            
        return new PhoneElement(text);
    }
    
    public static String fullName() 
    {
        // Joins the namespace value and Phone with a colon.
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
