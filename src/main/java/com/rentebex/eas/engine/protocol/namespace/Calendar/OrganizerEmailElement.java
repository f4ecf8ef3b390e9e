/*
 * Wraps the organizer's e-mail address as a string element whose tag is Organizer_Email.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class OrganizerEmailElement extends StringElement implements TargetNamespace
{
	private OrganizerEmailElement( final String value )
	{
		super( value );
	}


	public static OrganizerEmailElement createInstance( final String value )
	{
		// Only a null string is rejected, so an empty address is kept as an element.
		return (value != null) ? new OrganizerEmailElement( value ) : null;
	}


	public static OrganizerEmailElement createInstance( final Element element )
	{
		// The first child node is read as the text value, and a tag with no children gives "".
		return createInstance( (element.getChildCount() > 0) ? (String)element.getChild( 0 ) : "" );
	}


	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}


	public String tagName()
	{
		return "Organizer_Email";
	}
}
