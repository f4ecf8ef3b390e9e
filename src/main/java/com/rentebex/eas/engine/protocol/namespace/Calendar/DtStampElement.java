package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The DTStamp element holds a time value that represents the date and time
 * that a change of the event data persisted.
 */
public final class DtStampElement extends DateTimeElement implements TargetNamespace
{
	/**
	 * Unlike the other element types here, this constructor is public.
	 */
	public DtStampElement( final String value )
	{
		super( value );
	}


	/**
	 * The string is handed to DateTimeElement as is; only null is rejected here.
	 */
	public static DtStampElement createInstance( final String value )
	{
		return (value != null) ? new DtStampElement( value ) : null;
	}


	public static DtStampElement createInstance( final Element element )
	{
		return createInstance( (element.getChildCount() > 0) ? (String)element.getChild( 0 ) : "" );
	}


	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}


	public String tagName()
	{
		return "DTStamp";
	}
}
