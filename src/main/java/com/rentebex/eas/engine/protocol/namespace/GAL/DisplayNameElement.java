/*
 * Represents a DisplayName element's text in the GAL namespace, built from a parsed kXML node by
 * createInstance.
 */
package com.rentebex.eas.engine.protocol.namespace.GAL;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
*   
*   DisplayNameElement := STag BODY ETag.
*   STag        := '<DisplayName>'.
*   BODY        := (TEXT | /* empty * /)
*   ETag        := '</DisplayName>'.
*/

public final class DisplayNameElement extends StringElement
    implements TargetNamespace 
{
    public final static String ELEMENT_TAG = "DisplayName";
    
    
    public DisplayNameElement(String text) {
        super(text);
    }

    public static DisplayNameElement createInstance(Element element) 
    {
        // Starts empty so a childless element gives an instance with empty text; only child 0 is
        // taken, and it must be a String or the cast throws ClassCastException.
        String text = "";
        
        if (element.getChildCount() > 0) {
            text = (String)(element.getChild(0));
        }
            
        return new DisplayNameElement(text);
    }
    
    public static String fullName() 
    {
        // Prefixes the tag with the namespace value and a colon.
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
