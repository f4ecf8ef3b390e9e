/*
 * Wraps one category name as a string element whose tag is Category.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The Category element specifies a category for an event.
 */
public final class CategoryElement extends StringElement implements TargetNamespace
{
	private CategoryElement( final String value )
	{
		super( value );
	}


	public static CategoryElement createInstance( final String value )
	{
		// Only null is rejected; an empty string still produces an element.
		return (value != null) ? new CategoryElement( value ) : null;
	}


	public static CategoryElement createInstance( final Element element )
	{
		// An element without children passes "", so an empty Category tag yields a category with
		// an empty name rather than null.
		return createInstance( (element.getChildCount() > 0) ? (String)element.getChild( 0 ) : "" );
	}


	@Override
	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}


	@Override
	public String tagName()
	{
		return "Category";
	}
}
