/*
 * Models a Categories container. One factory takes a ready array and the other collects Category
 * children from a parsed kXML element; both pass the same size check before the constructor stores
 * the array and registers it as child nodes.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * The Categories element specifies any number of user-specified categories
 * for an event.
 *
 * Child Element: Category
 */
public final class CategoriesElement extends ContainerElement implements TargetNamespace
{
	/**
	 * The Category elements of an event. At most 300 are accepted.
	 */
	public final CategoryElement[] mCategory;


	private CategoriesElement( final CategoryElement[] category )
	{
		super();
		mCategory = category;
		addChild( category );
	}


	public static CategoriesElement createInstance( final CategoryElement[] category )
	{
		// A null array or one with 301 or more entries returns null, while an empty array still
		// gives a container with no categories.
		return (category != null && category.length <= 300) ? new CategoriesElement( category ) : null;
	}


	public static CategoriesElement createInstance( final Element element )
	{
		final Vector<CategoryElement> categories = new Vector<CategoryElement>();
		final int j = element.getChildCount();
		for ( int i = 0; i < j; i++ ) {
			// Text and other non-element nodes, such as whitespace between tags, are skipped
			// before the cast.
			if ( element.getType( i ) == Element.ELEMENT ) {
				final Element child = (Element)element.getChild( i );
				if ( child.getName().equals( "Category" ) ) {
					categories.add( CategoryElement.createInstance( child ) );
				}
			}
		}
		return createInstance( categories.toArray( new CategoryElement[0] ) );
	}


	@Override
	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}


	@Override
	public String tagName()
	{
		return "Categories";
	}
}
