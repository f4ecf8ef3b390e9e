/*
 * Wraps the DisplayName text of an email item, built either directly or from the first child of a
 * parsed XML node. It writes itself into request XML only for protocol versions below 12.0.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class DisplayNameElement extends StringElement
	implements TargetNamespace {

    // constructor
    public DisplayNameElement(String theValue) {
        // The public constructor passes the value on unchecked, so a null string is not turned
        // into a null element the way GlobalObjIdElement.createInstance(String) does it.
        super(theValue);
    }
    
    /**
     * Create object from an XML DOM entry
     */
    public static DisplayNameElement createInstance(Element element) {
        // A node with no children yields an empty-string element, never null. Otherwise the first
        // child is cast to String, so it must be a text node.
        return new DisplayNameElement(
            (element.getChildCount() > 0) ? (String)element.getChild(0) : ""
        );
    }
    
    // overridden methods
    
    /**
     * Make up request XML
     * 
     * Valid only for EAS versions below 12.0.
     */
    @Override
    public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace targetNamespace, Namespace[] embeddedNamespaces, EASVersion version, BaseElement requestSchema) {
        // For example, a 12.0 session compares to zero and gets the buffer back unchanged, so
        // DisplayName is left out, while a 2.5 session compares below zero and is written.
        if (version.compareTo(EASVersion.EAS_12_0) < 0) {
            return super.makeupRequestXML(buffer, targetNamespace, embeddedNamespaces, version, requestSchema);
        } else {
            return buffer;
        }
    }
        
    // interface methods
    
	@Override
    public Namespace targetNamespace() {
	    return TARGET_NAMESPACE;
    }

	@Override
    public String tagName() {
	    return "DisplayName";
    }

}
