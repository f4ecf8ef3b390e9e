/*
 * Wraps the meeting location as a string element tagged Location, created from a string or from
 * the first child of a parsed kXML node.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The Location element specifies the location of a meeting.
 */
public final class LocationElement extends StringElement implements TargetNamespace
{
	private LocationElement( final String value )
	{
		super( value );
	}


	public static LocationElement createInstance( final String value )
	{
		// Null gives null; an empty tag arrives here as "" and still yields an element.
		return (value != null) ? new LocationElement( value ) : null;
	}


	public static LocationElement createInstance( final Element element )
	{
		return createInstance( (element.getChildCount() > 0) ? (String)element.getChild( 0 ) : "" );
	}


	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}


	public String tagName()
	{
		return "Location";
	}
}
