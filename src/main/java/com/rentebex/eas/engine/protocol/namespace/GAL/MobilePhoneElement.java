/*
 * Holds a MobilePhone element's text in the GAL namespace, created from a parsed kXML node via
 * createInstance.
 */
package com.rentebex.eas.engine.protocol.namespace.GAL;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
*   
*   MobilePhoneElement := STag BODY ETag.
*   STag        := '<MobilePhone>'.
*   BODY        := (TEXT | /* empty * /)
*   ETag        := '</MobilePhone>'.
*/

public final class MobilePhoneElement extends StringElement
    implements TargetNamespace 
{
    public final static String ELEMENT_TAG = "MobilePhone";
    
    
    public MobilePhoneElement(String text) {
        super(text);
    }

    public static MobilePhoneElement createInstance(Element element) 
    {
        // No children gives empty text instead of null; the first child alone is read and must be
        // a text node for the cast to work.
        String text = "";
        
        if (element.getChildCount() > 0) {
            text = (String)(element.getChild(0));
        }
            
        return new MobilePhoneElement(text);
    }
    
    public static String fullName() 
    {
        // Qualified form: the namespace value and the tag joined by a colon.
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
