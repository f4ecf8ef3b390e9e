/*
 * Holds one Tasks Category string, made from a value or from an element's first child.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/** <b>Tasks.Category</b>
 * <p>
 * Category
 * </p>
 * <p>
 * This node defines how to create a <b>Category</b> element.
 */
public final class CategoryElement extends StringElement implements TargetNamespace {

	private CategoryElement(String value) {
		super(value);
	}


	public static CategoryElement createInstance(String value) {
		// Null gives no element; any other string, even an empty one, is passed to StringElement.
		return (value != null) ? (new CategoryElement(value)) : null;
	}


	public static CategoryElement createInstance(Element element) {
		// With no children the category becomes the empty string.
		return createInstance(element.getChildCount() > 0 ? ((String) element.getChild(0)) : "");
	}


	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}


	@Override
	public String tagName() {
		return "Category";
	}

}
