/*
 * Wraps the AirSync HeartbeatInterval integer as an element built from an int, from decimal text,
 * or from a kXML element whose first child holds that text. Request output goes through
 * IntegerElement only for protocol 14.0 and later; for older versions the buffer comes back
 * unchanged and the tag is omitted.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class HeartbeatIntervalElement extends IntegerElement implements TargetNamespace {

	public static final String ELEMENT_TAG = "HeartbeatInterval";
	
	/**
	 * @param len_ Heartbeat interval.
	 */
	public HeartbeatIntervalElement(int len_) {
		super(len_);
	}

	/**
	 * @param len_ String of the heartbeat interval.
	 */
	public static HeartbeatIntervalElement createInstance(String len_) {
		if(len_ != null) {
			try {
				// Text such as "480" gives 480, while non-numeric, empty or out-of-int-range text
				// is logged and yields null. No range check is made, so negative numbers are
				// accepted.
				return new HeartbeatIntervalElement(Integer.parseInt(len_));
			} catch(NumberFormatException e) {
				System.err.println("Invalid value: " + len_);
			}
		}
		return null;
	}
	
	/**
	 * $protocol: used for parsing response xml
	 */
	public static HeartbeatIntervalElement createInstance(Element element_)
	{
		// An element with no children maps to "", which fails parsing and returns null.
		return HeartbeatIntervalElement.createInstance(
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
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}	

	/* (non-Javadoc)
	 * @see com.rentebex.eas.engine.protocol.namespace.BaseElement#tagName()
	 */
	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}	
}
