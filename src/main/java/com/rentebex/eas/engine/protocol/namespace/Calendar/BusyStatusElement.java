package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The BusyStatus element indicates the user's status for a meeting response.
 */
public final class BusyStatusElement extends EnumerationElement implements TargetNamespace
{
	/** The user is busy in the meeting. */
	public static final BusyStatusElement BUSY = new BusyStatusElement( 2, "Busy" );
	/** The user is free during the meeting. */
	public static final BusyStatusElement FREE = new BusyStatusElement( 0, "Free" );
	/** The user is tentatively busy. */
	public static final BusyStatusElement TENTATIVE = new BusyStatusElement( 1, "Tentative" );
	/** The user is out of the office. */
	public static final BusyStatusElement OUT_OF_OFFICE = new BusyStatusElement( 3, "Out of Office (OOF)" );

	private BusyStatusElement( final int value, final String description )
	{
		super( value, description );
	}


	/**
	 * Only 0 to 3 are accepted, and each maps to the shared constant above, so callers can compare
	 * results with ==. Any other integer, e.g. "4", and any non-numeric text are logged and give
	 * null; a null value gives null without logging.
	 */
	public static BusyStatusElement createInstance( final String value )
	{
		if ( value != null ) {
			try {
				switch ( Integer.parseInt( value ) ) {
					case 0:
						return FREE;
					case 1:
						return TENTATIVE;
					case 2:
						return BUSY;
					case 3:
						return OUT_OF_OFFICE;
				}
			} catch ( final NumberFormatException ex ) {
				// ignore
			}
			System.err.println( "Invalid BusyStatus: " + value );
		}
		return null;
	}


	/**
	 * An empty element is read as "", which is logged as invalid and gives null.
	 */
	public static BusyStatusElement createInstance( final Element element )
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
		return "BusyStatus";
	}
}
