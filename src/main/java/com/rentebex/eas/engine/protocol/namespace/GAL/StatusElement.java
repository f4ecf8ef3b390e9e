/*
 * Holds the integer value of a GAL Status element, parsed from text and emitted in requests only
 * for protocol 14.1 or later; both factories return null instead of an instance when the text is
 * missing or not a number.
 */
package com.rentebex.eas.engine.protocol.namespace.GAL;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
*   
*   StatusElement := STag BODY ETag.
*   STag        := '<Status>'.
*   BODY        := (TEXT | /* empty * /)
*   ETag        := '</Status>'.
*/

public final class StatusElement extends IntegerElement
    implements TargetNamespace 
{
    public final static String ELEMENT_TAG = "Status";
    
    
    public StatusElement(int value) {
        super(value);
    }
       
    public static StatusElement createInstance(String value) 
    {
        StatusElement object = null;
        
        if (value != null) {
            // Integer.parseInt accepts an optional sign and decimal digits only, so "12" gives 12
            // while " 12" or "" throws, which is logged to stderr and yields null.
            try {
                object = new StatusElement(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                System.err.println("Invalid value: " + value);
            }
        }
        
        return object;
    }

    public static StatusElement createInstance(Element element) 
    {
        // A childless element passes the empty string on, which fails parsing and so returns null.
        String text = "";
        
        if (element.getChildCount() > 0) {
            text = (String)(element.getChild(0));
        }
            
        return createInstance(text);
    }
    
    public String tagName() 
    {
        return ELEMENT_TAG;
    }

    public StringBuffer makeupRequestXML(StringBuffer buf, Namespace defaultLabel, Namespace[] labels, EASVersion version, BaseElement parent) 
    {
        // Below 14.1 the buffer comes back unchanged.
        if (version.compareTo(EASVersion.EAS_14_1) >= 0) {
            return super.makeupRequestXML(buf, defaultLabel, labels, version, parent);
        }
        return buf;
    }

    public Namespace targetNamespace() 
    {
        return TARGET_NAMESPACE;
    }
    
}
