/*
 * Wraps a Title element's text as a StringElement bound to the GAL namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.GAL;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
*   
*   TitleElement := STag BODY ETag.
*   STag        := '<Title>'.
*   BODY        := (TEXT | /* empty * /)
*   ETag        := '</Title>'.
*/

public final class TitleElement extends StringElement
    implements TargetNamespace 
{
    public final static String ELEMENT_TAG = "Title";
    
    
    public TitleElement(String text) {
        super(text);
    }

    public static TitleElement createInstance(Element element) 
    {
        // Childless elements give empty text rather than null; only the first child counts, and it
        // must be a String or the cast throws.
        String text = "";
        
        if (element.getChildCount() > 0) {
            text = (String)(element.getChild(0));
        }
            
        return new TitleElement(text);
    }

    public static String fullName() 
    {
        // The namespace value and Title joined by a colon.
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
