package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * String of format 'Sample User' <sample.user@mail.example> containing the email address
 * and friendly name (if available) from 'From' item.
 */
public final class FromElement extends StringElement
	implements TargetNamespace {

    // constructor
    public FromElement(String theValue) {
        super(theValue);
    }
    
    /**
     * Create object from XML DOM entry
     */
    public static FromElement createInstance(Element element) {
        // An element with no children yields an element holding an empty string. The text is kept
        // whole, not split into name and address.
        return new FromElement(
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
	    return "From";
    }

}
