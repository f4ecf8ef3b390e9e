/*
 * Carries the Base64 text of a Data element in the GAL namespace and writes it into requests only
 * for protocol version 14.1 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.GAL;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.Base64StringElement;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
*   
*   DataElement := STag Base64Body ETag.
*   STag        := '<Data>'.
*   Base64Body := TEXT.  
*   ETag        := '</Data>'.
*/

public final class DataElement extends Base64StringElement
    implements TargetNamespace 
{
    public final static String ELEMENT_TAG = "Data";
    
    
    /**
     * Private so instances come through createInstance, which turns null text into a null result
     * instead of an instance.
     */
    private DataElement(String text) {
        super(text);
    }

    public static DataElement createInstance(String text) 
    {
        if (text == null) {
            return null;
        }
        return new DataElement(text);
    }

    public static DataElement createInstance(Element element) 
    {
        // An element without children becomes an empty string, which passes the null check and so
        // still produces an instance.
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

    public StringBuffer makeupRequestXML(StringBuffer buf, Namespace defaultLabel, Namespace[]labels, EASVersion version, BaseElement parent) 
    {
        // Versions below 14.1 get nothing appended; the buffer is returned unchanged so callers
        // can keep chaining.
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
