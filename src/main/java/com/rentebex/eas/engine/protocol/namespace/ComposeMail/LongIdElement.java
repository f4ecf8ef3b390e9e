/*
 * Wraps the LongId text value of the ComposeMail namespace. It is built from a string or from the
 * first child of a parsed kxml2 element, and it is written into request XML only for version 14.0
 * and later.
 */
package com.rentebex.eas.engine.protocol.namespace.ComposeMail;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class LongIdElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "LongId";
	
	
	private LongIdElement(String value){
		super(value);
	}
	
	
	/**
	 * Gives null for null input, so an absent value stays absent. A new element is returned for
	 * every other string.
	 */
	public static LongIdElement createInstance(String value){
		return (value != null)?
				new LongIdElement(value):null;
	}//end createInstance(String)
	
	/**
	 * A missing child falls back to "", so this always returns an instance. The first child is
	 * assumed to be a String.
	 */
	public static LongIdElement createInstance(Element xmlElement){
		return createInstance((xmlElement.getChildCount() > 0)?(String)xmlElement.getChild(0):"");
	}//end createInstance(Element)
	
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer xmlDoc, Namespace defNamespace, Namespace[] declareNamespaces, EASVersion easVersion, BaseElement easParent){
		// Versions under 14.0 leave the buffer unchanged. From 14.0 the superclass writes the
		// LongId.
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

}//end class LongIdElement
