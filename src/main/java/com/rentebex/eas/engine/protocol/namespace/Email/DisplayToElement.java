/*
 * Holds the DisplayTo string of an email item. The XML factory reads the node's first child as
 * text and falls back to an empty string when there is none, so it always returns an element and
 * never null.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class DisplayToElement extends StringElement
	implements TargetNamespace {

    // constructor
    public DisplayToElement(String theValue) {
        super(theValue);
    }
    
    /**
     * Create object from XML DOM entry
     */
    public static DisplayToElement createInstance(Element element) {
        return new DisplayToElement(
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
	    return "DisplayTo";
    }

}
