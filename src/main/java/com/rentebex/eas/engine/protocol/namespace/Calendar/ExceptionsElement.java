/*
 * Models the Exceptions container. It gathers the Exception children of a parsed kXML node into an
 * array, which the constructor keeps in the field and also registers as child nodes.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * The Exceptions element is a container for Exception elements.
 */
public final class ExceptionsElement extends ContainerElement implements TargetNamespace
{
	public final ExceptionElement[] mException;


	private ExceptionsElement( final ExceptionElement[] exception )
	{
		super();
		mException = exception;
		addChild( exception );
	}


	public static ExceptionsElement createInstance( final ExceptionElement[] exception )
	{
		// Only a null array is rejected; an empty array gives a container with no exceptions.
		return (exception != null) ? new ExceptionsElement( exception ) : null;
	}


	public static ExceptionsElement createInstance( final Element element )
	{
		final Vector<ExceptionElement> exceptions = new Vector<ExceptionElement>();
		ExceptionsElement result = null;
		// Each child is cast to Element. If any step throws, for example on a text node, the
		// exception is swallowed and null is returned instead of a partial list.
		try {
			for ( int i = 0, j = element.getChildCount(); i < j; i++ ) {
				final Element child = (Element) element.getChild( i );
				if ( child.getName().equals( "Exception" ) ) {
					exceptions.add( ExceptionElement.createInstance( child ) );
				}
			}
			result = createInstance( exceptions.toArray( new ExceptionElement[0] ) );
		} catch ( final Exception e ) {
			// ignore
		}
		return result;
	}


	@Override
	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}


	@Override
	public String tagName()
	{
		return "Exceptions";
	}
}
