/*
 * Holds the InstanceId value of the ComposeMail namespace as a date-time element built from its
 * string form. Factories take a string or the first child of a parsed kxml2 element, and output is
 * limited to version 14.0 and later.
 */
package com.rentebex.eas.engine.protocol.namespace.ComposeMail;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The value is passed on as a string, and DateTimeElement receives it unchanged from the private
 * constructor.
 */
public final class InstanceIdElement extends DateTimeElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "InstanceId";
	
	
	private InstanceIdElement(String value){
		super(value);
	}
	
	
	/**
	 * Null yields null, so an optional instance id can be forwarded without a check. Every
	 * non-null string produces an element.
	 */
	public static InstanceIdElement createInstance(String value){
		return (value != null)?
				new InstanceIdElement(value):null;
	}//end createInstance(String)
	
	/**
	 * An element with no children gives "" rather than null. The first child has to be a String
	 * for the cast to succeed.
	 */
	public static InstanceIdElement createInstance(Element xmlElement){
		return createInstance((xmlElement.getChildCount() > 0)?(String)xmlElement.getChild(0):"");
	}//end createInstance(Element)
	
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer xmlDoc, Namespace defNamespace, Namespace[] declareNamespaces, EASVersion easVersion, BaseElement easParent){
		// Requests for versions older than 14.0 get the buffer back with nothing added. Newer
		// versions are written by the superclass.
		return (easVersion.compareTo(EASVersion.EAS_14_0) >= 0)?
				super.makeupRequestXML(xmlDoc, defNamespace, declareNamespaces, easVersion, easParent):xmlDoc;
	}//end makeupRequestXML(StringBuffer, Namespace, Namespace[], EASVersion, BaseElement)
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

}//end class InstanceIdElement
