/*
 * Holds the Tasks RecurrenceDayOfMonth integer; the constructor is private, so instances come only
 * from the two factories, and with no makeupRequestXML override it is serialized by IntegerElement
 * for every protocol version.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceDayOfMonthElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "RecurrenceDayOfMonth";

    private RecurrenceDayOfMonthElement(int dayofmonth){
	super(dayofmonth);
    }
    
    static public RecurrenceDayOfMonthElement createInstance(String dayofmonth){
	// Null or non-numeric text, including "" from a childless element, returns null; text like
	// "15" becomes 15, with no check that it is a valid day.
	if (dayofmonth != null)
	{
	    try {
		return new RecurrenceDayOfMonthElement(Integer.parseInt(dayofmonth));
	    } catch (NumberFormatException e) 
	    {
		System.err.println("Invalid RecurrenceDayOfMonth: " + dayofmonth);
	    }
	}	    
	return null;
    }
    
    static public RecurrenceDayOfMonthElement createInstance(Element element) {
	return createInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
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
