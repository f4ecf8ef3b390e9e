/*
 * Wraps the AirSync ConversationMode flag as a boolean element built from a Java boolean, from
 * response text, or from a kXML element whose first child holds that text. When request XML is
 * built, it writes itself through BooleanElement only for protocol 14.0 or later; for older
 * versions it returns the buffer untouched, so the tag is left out.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ConversationModeElement 
	extends BooleanElement
	implements TargetNamespace
{

	public static final String ELEMENT_TAG = "ConversationMode";
	
	private ConversationModeElement(boolean value) {
		super(value);
	}
	
	/**
	 * @param value Whether conversation mode is on.
	 */
	public static ConversationModeElement createInstance(boolean value) {
		return new ConversationModeElement(value);
	}	
	
	/**
	 * $protocol: used for parsing response xml
	 * @param value_ Value string
	 */
	public static ConversationModeElement createInstance(String value_) {
		if(value_ != null) {
			try {
				// Any nonzero integer counts as true: "1" or "2" gives true and "0" gives false,
				// while text such as "true" fails to parse, is logged and ends in null.
				return new ConversationModeElement(Integer.parseInt(value_) != 0);
			} catch(NumberFormatException e) {
				System.err.println("Invalid value: " + value_);
			}
		}
		return null;
	}	
	
	public static ConversationModeElement createInstance(Element element_) {
		// An element with no children maps to "", which fails parseInt, so the result is null
		// rather than false.
		return ConversationModeElement.createInstance(
				(element_.getChildCount() > 0) ? (String)element_.getChild(0) : "");
	}
	
	@Override
	public StringBuffer makeupRequestXML(
			StringBuffer xmlText_, 
			Namespace defaultNamespace_,
			Namespace[] declaredNamsapces_, 
			EASVersion version_,
			BaseElement parentElement_) 
	{
		return ( version_.compareTo(EASVersion.EAS_14_0) >= 0 ) 
				?
			super.makeupRequestXML(xmlText_, defaultNamespace_, declaredNamsapces_, version_, parentElement_) 
				:
			xmlText_;
	}	
	
	/* (non-Javadoc)
	 * @see com.rentebex.eas.engine.protocol.namespace.BaseElement#tagName()
	 */
	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}	
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	
}
