/*
 * Groups the Category entries of a Contacts record into one container element, built either from
 * an array or by parsing a kXML element; the array is kept in a public final field and also passed
 * to the container's child list.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

public final class CategoriesElement extends ContainerElement implements TargetNamespace {
	public final CategoryElement[] mCategory;
	
	private CategoriesElement(CategoryElement[] $category) {
		mCategory = $category;
		addChild(mCategory);
	}
	
	public static CategoriesElement createInstance(CategoryElement[] $category) {
		return $category != null ? new CategoriesElement($category) : null;
	}
	
	public static CategoriesElement createInstance(org.kxml2.kdom.Element $element) {
		Vector<CategoryElement> vector = new Vector<CategoryElement>();
		for(int i = 0, j = $element.getChildCount(); i < j; i++) {
			// Text and other non-element nodes are skipped before the cast, so whitespace between
			// tags does not break parsing.
			if ($element.getType(i) != org.kxml2.kdom.Element.ELEMENT) {
				continue;
			}
			org.kxml2.kdom.Element child = (org.kxml2.kdom.Element)$element.getChild(i);
			if (child.getName().equals("Category")) {
				vector.add(CategoryElement.createInstance(child));
			}
		}
		// Parsing never passes null here: with children [text, Category, Category] the array holds
		// two entries, and with no Category child it is empty.
		return createInstance(vector.toArray(new CategoryElement[0]));
	}
	
	public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	public String tagName() { return "Categories"; }
}
