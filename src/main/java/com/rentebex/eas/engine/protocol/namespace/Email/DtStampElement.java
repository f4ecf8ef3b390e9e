package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * DTSTAMP value for this item, in UTC format
 */
public final class DtStampElement extends DateTimeElement
	implements TargetNamespace {

    // constructor
    private DtStampElement(String theValue) {
        super(theValue);
    }
    
    /**
     * Create a new object from data
     */
    public static DtStampElement createInstance(String data) {
        // Only null input gives null. Any other text, including the empty string, is passed to the
        // constructor.
        return (data != null)
            ? new DtStampElement(data)
            : null
        ;
    }
    
    /**
     * Create object from XML DOM entry
     */
    public static DtStampElement createInstance(Element element) {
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
	    return "DTStamp";
    }

}
