package com.rentebex.eas.engine.protocol.namespace.Notes;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * This element contains the timestamp of the last time the note was updated.
 * <element name="LastModifiedDate"> 
 *  <annotation> 
 *   <documentation> 
 *    This element contains the timestamp of the last time the note was updated. 
 *   </documentation> 
 *  </annotation> 
 *  <simpleType> 
 *   <restriction base="AS:DateTimeType"/> 
 *  </simpleType> 
 * </element>
 */
public final class LastModifiedDateElement extends DateTimeElement implements TargetNamespace {
	
	public static final String ELEMENT_TAG = "LastModifiedDate"; //$NON-NLS-1$

	private LastModifiedDateElement(String date) {
		super(date);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer xml, Namespace default_ns, Namespace[] ns, EASVersion version, BaseElement parent) {
		// Written only for protocol 14.0 and later. Older versions get the buffer back unchanged.
		return version.compareTo(EASVersion.EAS_14_0) >= 0
			? super.makeupRequestXML(xml, default_ns, ns, version, parent)
			: xml;
	}
	
	public static LastModifiedDateElement createInstance(String date) {
		return date != null ? new LastModifiedDateElement(date) : null;
	}
	
	public static LastModifiedDateElement createInstance(Element e) {
		// An element with no text yields an empty date string, which is handed to DateTimeElement
		// as is. This overload never returns null.
		return createInstance(e.getChildCount() > 0 ? (String) e.getChild(0) : ""); //$NON-NLS-1$
	}
}
