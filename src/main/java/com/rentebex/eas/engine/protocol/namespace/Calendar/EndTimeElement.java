/*
 * Wraps the event end time as a date-time element tagged EndTime, built from a string or from the
 * text of a parsed kXML node.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The EndTime element specifies the event ending time.
 */
public final class EndTimeElement extends DateTimeElement implements TargetNamespace
{
	private EndTimeElement( final String value )
	{
		super( value );
	}


	public static EndTimeElement createInstance( final String value )
	{
		// Null yields null; any other string, including "", is handed as is to the date-time base
		// constructor.
		return (value != null) ? new EndTimeElement( value ) : null;
	}


	public static EndTimeElement createInstance( final Element element )
	{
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
		return "EndTime";
	}
}
