/*
 * Holds a Tasks CalendarType integer: createInstance parses it from a kXML element's first text
 * child, and makeupRequestXML hands it to the IntegerElement superclass for output under
 * ELEMENT_TAG and the interface's TARGET_NAMESPACE, but only for newer protocol versions.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class CalendarTypeElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "CalendarType";
    
    public CalendarTypeElement(int value) {
	super(value);
    }
    
    static private CalendarTypeElement createInstance(String value)
    {
    	// A null string yields null, and so does text that parseInt rejects: "abc" prints "Invalid
    	// value: abc" to standard error and also yields null.
    	if (value != null)
   	{
       	    try{
		return new CalendarTypeElement(Integer.parseInt(value));
       	    }
       	    catch (NumberFormatException e) {
       		System.err.println("Invalid value: " + value);
       	    }
        }
    	return null;
    }
    
    static public CalendarTypeElement createInstance(Element element) {
	return createInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace currentNS, Namespace[] parentNSlist, EASVersion version, BaseElement parentElement)
    {
	// Versions that order before EAS_14_0 get the buffer back untouched, so nothing is written for
	// them.
	if (EASVersion.EAS_14_0.compareTo(version) > 0)
	    return buffer;
	return super.makeupRequestXML(buffer, currentNS, parentNSlist, version, parentElement);
    }    
    
    @Override
    public Namespace targetNamespace() {
	return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
	return ELEMENT_TAG;
    }

}
