/*
 * Wraps the organizer's display name as a string element tagged Organizer_Name.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class OrganizerNameElement extends StringElement implements TargetNamespace
{
	private OrganizerNameElement( final String value )
	{
		super( value );
	}


	public static OrganizerNameElement createInstance( final String value )
	{
		// A null string yields null; an empty one still creates an element.
		return (value != null) ? new OrganizerNameElement( value ) : null;
	}


	public static OrganizerNameElement createInstance( final Element element )
	{
		// A childless tag is read as "", giving an element with an empty name.
		return createInstance( (element.getChildCount() > 0) ? (String)element.getChild( 0 ) : "" );
	}


	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}


	public String tagName()
	{
		return "Organizer_Name";
	}
}
