/*
 * Wraps the calendar online-meeting external link as a string element that is written into request
 * XML only when the protocol version is 14.1 or later. Instances are built from text or from a
 * parsed kXML element.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class OnlineMeetingExternalLinkElement extends StringElement implements TargetNamespace {
	// Finals fields(Singleton Key)
	public static final String ELEMENT_TAG = "OnlineMeetingExternalLink";

	//
	// MakeUp Methods
	//
	@Override
	public StringBuffer makeupRequestXML(StringBuffer  commands, Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion easVersion, BaseElement parentElement) {
		// Older versions get the buffer back unchanged, so the element is left out of the request
		// instead of being written.
		return (easVersion.compareTo(EASVersion.EAS_14_1)>=0)?
			super.makeupRequestXML(commands, defaultNamespace, declaredNamespace, easVersion, parentElement) :
			commands;
	}

	//
	// Static Methods
	//
	public static OnlineMeetingExternalLinkElement createInstance(String text) {
		// Null text gives null, so callers can pass absent values straight through.
		return (text!=null)? new OnlineMeetingExternalLinkElement(text) : null;
	}
	public static OnlineMeetingExternalLinkElement createInstance(Element element) {
		// An element with no children becomes an instance with empty text rather than null. A
		// first child that is not a String makes the cast throw ClassCastException.
		return createInstance((element.getChildCount()>0)? (String)element.getChild(0) : "");
	}

	//
	// Implements TargetNamespace interface
	//
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	//
	// Constructors
	//
	private OnlineMeetingExternalLinkElement(String text) {
		super(text);
	}

}
