package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Text contains the words that the user can see
 * (such as 'Flag for Follow up', 'Read by Tuesday', and so on)
 */
public final class FlagTypeElement extends StringElement
	implements TargetNamespace {

    // constructor
    private FlagTypeElement(String theValue) {
        super(theValue);
    }
    
    /**
     * Create object from a data string
     */
    public static FlagTypeElement createInstance(String data) {
        // Only null input gives null. Empty text still builds an element.
        return (data != null)
            ? new FlagTypeElement(data)
            : null
        ;
    }
    
    /**
     * Create object from an XML DOM entry
     */
    public static FlagTypeElement createInstance(Element element) {
        // An element with no children passes "", so this never returns null. An active flag built
        // from data replaces any given type anyway.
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
	    return "FlagType";
    }

}
