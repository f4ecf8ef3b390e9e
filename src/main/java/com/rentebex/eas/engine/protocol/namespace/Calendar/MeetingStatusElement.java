package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The MeetingStatus element indicates whether the event is a meeting and, if it
 * is a meeting, whether it is a received meeting.
 */
public final class MeetingStatusElement extends EnumerationElement implements TargetNamespace
{
	/** Not a Meeting. */
	public static final MeetingStatusElement IS_NOT_MEETING = new MeetingStatusElement( 0, "Is not a meeting." );
	/** The event is a meeting. */
	public static final MeetingStatusElement IS_MEETING = new MeetingStatusElement( 1, "Is a meeting." );
	/** The event is received. */
	public static final MeetingStatusElement MEETING_RECEIVED = new MeetingStatusElement( 3, "Meeting received." );
	/** The meeting is canceled. */
	public static final MeetingStatusElement MEETING_CANCELED = new MeetingStatusElement( 5, "Meeting is canceled." );
	/** The meeting is canceled and received. */
	public static final MeetingStatusElement MEETING_CANCELED_AND_RECEIVED = new MeetingStatusElement( 7, "Meeting is canceled and received." );

	private MeetingStatusElement( final int value, final String description )
	{
		super( value, description );
	}


	/**
	 * Only 0, 1, 3, 5 and 7 are accepted, each mapped to a shared constant. Other integers, e.g.
	 * "2" or "4", and non-numeric text are logged and give null. A null value gives null silently.
	 */
	public static MeetingStatusElement createInstance( final String value )
	{
		if ( value != null ) {
			try {
				switch ( Integer.parseInt( value ) ) {
					case 0:
						return IS_NOT_MEETING;
					case 1:
						return IS_MEETING;
					case 3:
						return MEETING_RECEIVED;
					case 5:
						return MEETING_CANCELED;
					case 7:
						return MEETING_CANCELED_AND_RECEIVED;
				}
			} catch ( final NumberFormatException ex ) {
				// ignore
			}
			System.err.println( "Invalid MeetingStatus: " + value );
		}
		return null;
	}


	/**
	 * An element without text is read as "", which is logged as invalid.
	 */
	public static MeetingStatusElement createInstance( final Element element )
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
		return "MeetingStatus";
	}
}
