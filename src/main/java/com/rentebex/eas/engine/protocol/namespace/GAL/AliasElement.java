/*
 * Holds the text of an Alias element read from a kXML DOM node, placed in the GAL namespace shared
 * through TargetNamespace.
 */
package com.rentebex.eas.engine.protocol.namespace.GAL;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
*   
*   AliasElement := STag BODY ETag.
*   STag        := '<Alias>'.
*   BODY        := (TEXT | /* empty * /)
*   ETag        := '</Alias>'.
*/

public final class AliasElement extends StringElement
    implements TargetNamespace 
{
    public final static String ELEMENT_TAG = "Alias";
    
    
    public AliasElement(String text) {
        super(text);
    }

    public static AliasElement createInstance(Element element) 
    {
        // Defaults to an empty string so an element with no child nodes still yields an instance;
        // only the first child is read, and it must be a text node or the String cast throws.
        String text = "";
        
        if (element.getChildCount() > 0) {
            text = (String)(element.getChild(0));
        }
            
        return new AliasElement(text);
    }
    
    public static String fullName() 
    {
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
