/*
 * Represents the text of a LastName element, tagged with the GAL namespace from TargetNamespace.
 */
package com.rentebex.eas.engine.protocol.namespace.GAL;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
*   
*   LastNameElement := STag BODY ETag.
*   STag        := '<LastName>'.
*   BODY        := (TEXT | /* empty * /)
*   ETag        := '</LastName>'.
*/

public final class LastNameElement extends StringElement
    implements TargetNamespace 
{
    public final static String ELEMENT_TAG = "LastName";
    
    
    public LastNameElement(String text) {
        super(text);
    }

    public static LastNameElement createInstance(Element element) 
    {
        // Fallback of empty text means a childless element still parses; only child 0 is used, and
        // it has to be a String, otherwise the cast throws ClassCastException.
        String text = "";
        
        if (element.getChildCount() > 0) {
            text = (String)(element.getChild(0));
        }
            
        return new LastNameElement(text);
    }
    
    public static String fullName() 
    {
        // Builds the qualified name as namespace value, colon, LastName.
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
