package com.rentebex.eas.engine.protocol.namespace.Notes;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * This element defines a single user-created category that is contained within the Categories element.  
 * The categories apply only to the note that contains them.  Category names are case sensitive.
 * <element name="Category"> 
 *  <annotation> 
 *   <documentation> 
 *    This element defines a single usercreated category that is contained within the Categories element.  The 
 *	   categories apply only to the note that contains them.  Category names are case sensitive.
 *   </documentation> 
 *  </annotation> 
 *  <simpleType> 
 *   <restriction base="string"> 
 *    <maxLength value="50"/> 
 *   </restriction> 
 *  </simpleType> 
 * </element>
 */
public final class CategoryElement extends StringElement implements TargetNamespace {
	
	public static final String ELEMENT_TAG = "Category"; //$NON-NLS-1$

	private CategoryElement(String category) {
		super(category);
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
	
	/**
	 * Only null is turned away. The string is stored as given, with no length check here.
	 */
	public static CategoryElement createInstance(String category) {
		return category != null ? new CategoryElement(category) : null;
	}
	
	public static CategoryElement createInstance(Element e) {
		// A Category with no text becomes an empty string, so this overload never returns null.
		return createInstance(e.getChildCount() > 0 ? (String) e.getChild(0) : ""); //$NON-NLS-1$
	}
}
