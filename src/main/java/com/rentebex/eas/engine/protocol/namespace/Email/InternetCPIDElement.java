package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The code page ID of the character set used in the mail's HTML body.
 */
public final class InternetCPIDElement extends StringElement
	implements TargetNamespace {

    // constructor
    public InternetCPIDElement(String theValue) {
        super(theValue);
    }
    
    /**
     * Create object from XML DOM entry
     */
    public static InternetCPIDElement createInstance(Element element) {
    	// An element with no children yields an element holding an empty string, never null.
    	return new InternetCPIDElement(
            (element.getChildCount() > 0) ? (String)element.getChild(0) : ""
        );
    }
    
    // overridden methods
    
    /**
     * Make up request XML
     * 
     * Valid only for EAS versions 2.5 and above
     */
    @Override
    public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace targetNamespace, Namespace[] embeddedNamespaces, EASVersion version, BaseElement requestSchema) {
        // Written only from 2.5 on. Older versions get the same buffer back with nothing appended.
        if (version.compareTo(EASVersion.EAS_2_5) >= 0) {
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
	    return "InternetCPID";
    }

}
