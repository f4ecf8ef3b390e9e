/*
 * Holds the GlobalObjId string, and only the factories create instances. A null string gives null,
 * and an XML node contributes its first child as text.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class GlobalObjIdElement extends StringElement
	implements TargetNamespace {

    // constructor
    private GlobalObjIdElement(String theValue) {
        super(theValue);
    }
    
    /**
     * Create object from a data string
     */
    public static GlobalObjIdElement createInstance(String data) {
        return (data != null)
            ? new GlobalObjIdElement(data)
            : null
        ;
    }
    
    /**
     * Create object from XML DOM entry
     */
    public static GlobalObjIdElement createInstance(Element element) {
        // A node with no children passes an empty string, not null, so it still yields an element,
        // with an empty value. The first child is cast to String and must be a text node.
        return createInstance(
        	(element.getChildCount() > 0) ? (String)element.getChild(0) : ""
        );
    }
 
    // interface methods
    
	@Override
    public Namespace targetNamespace() {
	    return TARGET_NAMESPACE;
    }

	@Override
    public String tagName() {
	    return "GlobalObjId";
    }

}
