/*
 * Wraps the original start time of one occurrence in a recurring series as a date-time element
 * tagged Exception_StartTime.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The Exception_StartTime element specifies the start time on the original date
 * of the recurrence.
 */
public final class ExceptionStartTimeElement extends DateTimeElement implements TargetNamespace
{
	private ExceptionStartTimeElement( final String value )
	{
		super( value );
	}


	public static ExceptionStartTimeElement createInstance( final String value )
	{
		// A null result here makes ExceptionElement's string-based factory print a message and
		// return null, because that is the one field it requires.
		return (value != null) ? new ExceptionStartTimeElement( value ) : null;
	}


	public static ExceptionStartTimeElement createInstance( final Element element )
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
		return "Exception_StartTime";
	}
}
