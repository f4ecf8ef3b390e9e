package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/** <b>Tasks.Categories</b>
 * <p>
 * Categories
 * </p>
 * <p>
 * This node defines how to create a <b>Categories</b> element.
 */
public final class CategoriesElement extends ContainerElement implements TargetNamespace {

	/** <b>Tasks.Categories</b>
	 * <p>
	 * The <b>Categories</b> element contains a collection of <b>Category</b>
	 * elements. The maximum size of the <b>Categories</b> element is 300.
	 * </p>
	 * */
	public final CategoryElement[] mCategory;

	private CategoriesElement(CategoryElement[] category) {
		mCategory = category;
		addChild(category);
	}


	/**
	 * More than 300 entries rejects the whole list with null rather than truncating it, e.g. 301
	 * gives null. An empty array is accepted.
	 */
	public static CategoriesElement createInstance(CategoryElement[] category) {
		return ((category == null) || (category.length > 300)) ? null : new CategoriesElement(category);
	}


	public static CategoriesElement createInstance(Element element) {

		final Vector<CategoryElement> categories = new Vector<CategoryElement>();

		final int childCount = element.getChildCount();

		for (int index=0; index<childCount; index++) {
 
			// Only element children are read. Text nodes such as whitespace are skipped.
			if (element.getType(index) == Element.ELEMENT) {

				final Element child = (Element) element.getChild(index);

				// Other tags are ignored. CategoryElement never returns null here, because an
				// empty element becomes "".
				if (child.getName().equals("Category"))
					categories.add(CategoryElement.createInstance(child));

			}

		}

		return createInstance(categories.toArray(new CategoryElement[0]));

	}


	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}


	@Override
	public String tagName() {
		return "Categories";
	}

}
