/*
 * Wraps a Company element's text as a StringElement that reports the GAL namespace and the Company
 * tag to its base class.
 */
package com.rentebex.eas.engine.protocol.namespace.GAL;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
*   
*   CompanyElement := STag BODY ETag.
*   STag        := '<Company>'.
*   BODY        := (TEXT | /* empty * /)
*   ETag        := '</Company>'.
*/

public final class CompanyElement extends StringElement
    implements TargetNamespace 
{
    public final static String ELEMENT_TAG = "Company";
    

    public CompanyElement(String text) {
        super(text);
    }

    public static CompanyElement createInstance(Element element) 
    {
        // Empty string is the fallback when the element has no children, so parsing still returns
        // an instance; the first child must be text, as any other node type fails the cast.
        String text = "";
        
        if (element.getChildCount() > 0) {
            text = (String)(element.getChild(0));
        }
            
        return new CompanyElement(text);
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
