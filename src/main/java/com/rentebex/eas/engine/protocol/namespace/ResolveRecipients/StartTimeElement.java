/*
 * Wraps a ResolveRecipients start time as a date-time element, created from a string or a parsed
 * element, and emitted only for protocol 14.0 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StartTimeElement extends DateTimeElement
	implements TargetNamespace
{
	public static final String	ELEMENT_TAG	= "StartTime";
	
	private StartTimeElement(String zuluTime)
	{
		super(zuluTime);
	}

	public static StartTimeElement createInstance(String time)
	{
		// A null time yields no element rather than one holding a null value.
		return (time != null) ? new StartTimeElement(time) : null;
	}

	public static StartTimeElement createInstance(Element element)
	{
		// Takes the first child as the text value; an empty element gives "" and so still produces
		// an element.
		final String start = (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
		return createInstance(start);
	}

	public String tagName() { return "StartTime"; }
	
	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}

	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version,
			BaseElement parent)
	{
		// Versions before 14.0 get the buffer back unchanged, omitting StartTime.
		return ((version.compareTo(EASVersion.EAS_14_0) >= 0) ? super.makeupRequestXML(sb, defaultNamespace, declaredNamespace, version, parent) : sb);
	}
}
