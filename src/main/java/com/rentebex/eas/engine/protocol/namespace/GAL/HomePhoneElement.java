/*
 * Wraps a HomePhone element's text as a GAL-namespace StringElement parsed from a kXML DOM node.
 */
package com.rentebex.eas.engine.protocol.namespace.GAL;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
*   
*   HomePhoneElement := STag BODY ETag.
*   STag        := '<HomePhone>'.
*   BODY        := (TEXT | /* empty * /)
*   ETag        := '</HomePhone>'.
*/

public final class HomePhoneElement extends StringElement
    implements TargetNamespace 
{
    public final static String ELEMENT_TAG = "HomePhone";
    
    
    public HomePhoneElement(String text) {
        super(text);
    }

    public static HomePhoneElement createInstance(Element element) 
    {
        // With no child nodes the text stays empty and an instance is still returned; the first
        // child is cast to String, so it must be a text node, and later children are dropped.
        String text = "";
        
        if (element.getChildCount() > 0) {
            text = (String)(element.getChild(0));
        }
            
        return new HomePhoneElement(text);
    }
    
    public static String fullName() 
    {
        // Namespace value, colon, then HomePhone.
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
