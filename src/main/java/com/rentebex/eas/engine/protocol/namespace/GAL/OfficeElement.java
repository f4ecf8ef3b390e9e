/*
 * Wraps the text of an Office element as a StringElement in the GAL namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.GAL;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
*   
*   OfficeElement := STag BODY ETag.
*   STag        := '<Office>'.
*   BODY        := (TEXT | /* empty * /)
*   ETag        := '</Office>'.
*/

public final class OfficeElement extends StringElement
    implements TargetNamespace 
{
    public final static String ELEMENT_TAG = "Office";
    
    
    public OfficeElement(String text) {
        super(text);
    }

    public static OfficeElement createInstance(Element element) 
    {
        // An element without children yields empty text, not null; only the first child is read,
        // and a non-text first child fails the String cast.
        String text = "";
        
        if (element.getChildCount() > 0) {
            text = (String)(element.getChild(0));
        }
            
        return new OfficeElement(text);
    }

    public static String fullName() 
    {
        // Namespace value, then a colon, then Office.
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
