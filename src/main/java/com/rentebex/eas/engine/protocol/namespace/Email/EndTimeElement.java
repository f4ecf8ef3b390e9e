package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The end time for a calendar event, in UTC format
 */
public final class EndTimeElement extends DateTimeElement
	implements TargetNamespace {

    // constructor
    private EndTimeElement(String theValue) {
        super(theValue);
    }
    
    /**
     * Create a new object from data
     */
    public static EndTimeElement createInstance(String data) {
        // Only null input gives null. Any other text, including the empty string, is passed to the
        // constructor.
        return (data != null)
            ? new EndTimeElement(data)
            : null
        ;
    }
    
    /**
     * Create object from an XML DOM entry
     */
    public static EndTimeElement createInstance(Element element) {
        // An element with no children passes "", so this overload never returns null.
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
	    return "EndTime";
    }

}
