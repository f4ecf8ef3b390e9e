/*
 * Wraps the BodyTruncated flag as a boolean element. The factories build it from a numeric string
 * or a parsed kXML node, and request output writes it only for protocol versions below 12.0.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The BodyTruncated element indicates whether or not an event's
 * description (or body field) contains the complete data or is abbreviated.
 *
 * Do not send this element in 12.0 or later.
 */
public final class BodyTruncatedElement extends BooleanElement implements TargetNamespace
{
	private BodyTruncatedElement( boolean value )
	{
		super( value );
	}


	/**
	 * Any integer other than 0 counts as truncated, so "1" and "2" both give true and "0" gives
	 * false. A null value yields null, and a non-numeric one yields null after a message on
	 * standard error.
	 */
	public static BodyTruncatedElement createInstance( final String value )
	{
		BodyTruncatedElement result = null;
		if ( value != null ) {
			try {
				result = new BodyTruncatedElement( Integer.parseInt( value ) != 0 );
			} catch ( final NumberFormatException e ) {
				System.err.println( "Invalid BodyTruncated: " + value );
			}
		}
		return result;
	}


	public static BodyTruncatedElement createInstance( final Element element )
	{
		// An element with no children passes "", which fails to parse, so an empty tag produces
		// null.
		return createInstance( (element.getChildCount() > 0) ? (String)element.getChild( 0 ) : "" );
	}


	/** {@inheritDoc} */
	@Override
	public StringBuffer makeupRequestXML( final StringBuffer buffer, final Namespace defaultNamespace, final Namespace[] declaredNamespace, final EASVersion version, final BaseElement parent )
	{
		if ( version.compareTo( EASVersion.EAS_12_0 ) < 0 ) {
			return super.makeupRequestXML( buffer, defaultNamespace, declaredNamespace, version, parent );
		}
		// For 12.0 and later the buffer comes back untouched, so nothing is appended.
		return buffer;
	}


	/** {@inheritDoc} */
	@Override
	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}


	/** {@inheritDoc} */
	@Override
	public String tagName()
	{
		return "BodyTruncated";
	}
}
