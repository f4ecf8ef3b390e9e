/*
 * Represents the ReplaceMime flag of the ComposeMail namespace. It is an element with no content
 * whose mere presence carries meaning. It is written into requests only for protocol version 14.0
 * or later.
 */
package com.rentebex.eas.engine.protocol.namespace.ComposeMail;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.EmptyElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class ReplaceMimeElement extends EmptyElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "ReplaceMime";
	
	
	/**
	 * Private, so instances come only from the factories below.
	 */
	private ReplaceMimeElement(){}
	
	
	public static ReplaceMimeElement createInstance(){
		return new ReplaceMimeElement();
	}//end createInstance()
	
	/**
	 * False gives null and true gives a new element, so a boolean setting becomes an optional
	 * child in one call.
	 */
	public static ReplaceMimeElement createInstance(boolean cond){
		return (cond)?new ReplaceMimeElement():null;
	}//end createInstance(boolean)
	
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer xmlDoc, Namespace defNamespace, Namespace[] declareNamespaces, EASVersion easVersion, BaseElement easParent){
		// Below 14.0 the flag is dropped by returning the buffer unchanged. Otherwise the
		// superclass writes the empty element.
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

}//end class ReplaceMimeElement
