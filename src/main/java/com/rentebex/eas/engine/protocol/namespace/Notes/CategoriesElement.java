package com.rentebex.eas.engine.protocol.namespace.Notes;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * This container SHOULD contain up to 300 usercreated categories.  
 * Each user-created category is defined in a Category element that is contained within the Categories element.  
 * The categories apply only to the note that contains them.  
 * Category names are case sensitive.
 * <element name="Categories"> 
 *  <annotation> 
 *   <documentation> 
 *    This container SHOULD contain up to 300 usercreated categories.  Each user-created category is defined in a 
 *	   Category element that is contained within the Categories element.  The categories apply only to the note that 
 *	   contains them.  Category names are case sensitive.
 *	 </documentation>
 *  </annotation> 
 *  <complexType mixed="true"> 
 *   <sequence> 
 *    <element ref="Category" minOccurs="0" maxOccurs="300"/> 
 *   </sequence> 
 *  </complexType> 
 * </element>
 */
public final class CategoriesElement extends ContainerElement implements TargetNamespace {
	
	public static final String ELEMENT_TAG = "Categories"; //$NON-NLS-1$
	public final CategoryElement[] mCategory;

	private CategoriesElement(CategoryElement[] category) {
		mCategory = category;
		addChild(mCategory);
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
		// Written only for protocol 14.0 and later. For older versions the buffer comes back
		// untouched, so the element is left out of the request.
		return version.compareTo(EASVersion.EAS_14_0) >= 0
			? super.makeupRequestXML(xml, default_ns, ns, version, parent)
			: xml;
	}
	
	/**
	 * Returns null for a null array or for more than 300 entries, the schema maximum. An empty
	 * array is accepted.
	 */
	public static CategoriesElement createInstance(CategoryElement[] category) {
		return category != null && category.length <= 300
			? new CategoriesElement(category)
			: null;
	}
	
	public static CategoriesElement createInstance(Element e) {
		final Vector<CategoryElement> vCategory = new Vector<CategoryElement>();

		for (int i = 0, c = e.getChildCount(); i < c; ++i) {
			// Text and other non-element nodes, such as whitespace, are skipped before the cast to
			// Element.
			if (e.getType(i) != Element.ELEMENT) {
				continue;
			}

			final Element ee = (Element) e.getChild(i);
			if (ee.getName().equals(CategoryElement.ELEMENT_TAG)) {
				vCategory.add(CategoryElement.createInstance(ee));
			}
		}
		
		// Routing through the array factory means a reply with more than 300 Category children
		// gives null, not a shortened list.
		return createInstance(vCategory.toArray(new CategoryElement[0]));
	}
}
