/*
 * Wraps the text of an AutoDiscover Url element as a string element, reporting its tag and the
 * AutoDiscover target namespace so the shared element base can serialize it.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class UrlElement extends StringElement implements TargetNamespace {

    static public final String ELEMENT_TAG = "Url";
    
    static public UrlElement createInstance(Element e) {
    	// Only the first child is read as text, and an element with no children yields an empty
    	// string rather than null.
    	String value = "";
    	if (e.getChildCount() > 0) {
    		value = (String)e.getChild(0);
    	}
    	return new UrlElement(value);
    }
    
    public UrlElement(String value) {
    	super(value);
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
    
    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
}
