/*
 * Holds the deleted flag of a recurrence exception as a boolean, parsed from an integer string
 * where any non-zero value means true.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DeletedElement extends BooleanElement implements TargetNamespace
{
	private DeletedElement( boolean value )
	{
		super( value );
	}


	static public DeletedElement createInstance( final String value )
	{
		DeletedElement result = null;
		if ( value != null ) {
			try {
				// "0" gives false and "1" gives true; a non-numeric string is reported on standard
				// error and null is returned.
				result = new DeletedElement( 0 != Integer.parseInt( value ) );
			} catch ( final NumberFormatException e ) {
				System.err.println( "Invalid Deleted: " + value );
			}
		}
		return result;

	}


	static public DeletedElement createInstance( final Element element )
	{
		return createInstance( (0 < element.getChildCount()) ?
				(String)element.getChild( 0 ) : "" );
	}


	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}


	public String tagName()
	{
		// This tag, not the class name, is what the Exception parser matches.
		return "Exception_IsDeleted";
	}

}
