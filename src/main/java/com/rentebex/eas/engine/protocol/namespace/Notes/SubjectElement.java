/*
 * Holds a note's subject as a Notes-namespace string element, built from a string or a parsed kXML
 * element, and sent only to servers at version 14.0 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.Notes;

import com.rentebex.eas.Eas;
import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * This element specifies the subject of the note.
 * <element name="Subject"> 
 *  <annotation> 
 *   <documentation> 
 *    This element specifies the subject of the note. 
 *   </documentation> 
 *  </annotation> 
 *  <simpleType> 
 *   <restriction base="string"/> 
 *  </simpleType> 
 * </element>
 */
public final class SubjectElement extends StringElement implements TargetNamespace {
	
	public static final String ELEMENT_TAG = "Subject"; //$NON-NLS-1$

	private SubjectElement(String subject) {
		super(subject);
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
		// Below 14.0 the buffer is returned unchanged, so the subject is left out of the request.
		return version.compareTo(EASVersion.EAS_14_0) >= 0
			? super.makeupRequestXML(xml, default_ns, ns, version, parent)
			: xml;
	}
	
	public static SubjectElement createInstance(String subject) {
		// A null subject gives null instead of an element, so callers must check the result.
		return subject != null ? new SubjectElement(subject) : null;
	}
	
	public static SubjectElement createInstance(Element e) {
		// An element with no children gives an empty subject rather than null.
		return createInstance(e.getChildCount() > 0 ? (String) e.getChild(0) : ""); //$NON-NLS-1$
	}

	@Override
	public String outline() {
		// Subject text stays out of outlines: verbose logging shows a placeholder, otherwise null.
		return Eas.VERBOSE_LOG ? " ... (omitted) ... " : null; //$NON-NLS-1$
	}
}
