/*
 * Defines the three MIMESupport levels as shared constants with display text. It maps integer
 * codes onto them and leaves the element out of requests for protocol versions before 2.5.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class MIMESupportElement extends EnumerationElement implements
		TargetNamespace {
	public static final MIMESupportElement NEVER_SEND_MIME_DATA = new MIMESupportElement(
			0, "Never send MIME data.");
	public static final MIMESupportElement SEND_MIME_DATA_FOR_SMIME_MEASSAGES_ONLY = new MIMESupportElement(
			1,
			"Send MIME data for Security/MIME (S/MIME) messages only. Send regular body for all other messages.");
	public static final MIMESupportElement SEND_MIME_DATA_FOR_ALL_MESSAGES = new MIMESupportElement(
			2,
			"Send MIME data for all messages. This flag could be used by clients to build a more rich and complete Inbox solution.");

	private MIMESupportElement(int value, String stmt) {
		super(value, stmt);
	}

	/**
	 * Codes 0, 1 and 2 return the matching static constant. Any other code, for example 3, is
	 * logged and yields null. A null argument yields null without logging.
	 */
	public static MIMESupportElement createInstance(final Integer value) {
		MIMESupportElement retVal = null;
		if (value != null) {
			switch (value) {
			case 0:
				retVal = NEVER_SEND_MIME_DATA;
				break;
			case 1:
				retVal = SEND_MIME_DATA_FOR_SMIME_MEASSAGES_ONLY;
				break;
			case 2:
				retVal = SEND_MIME_DATA_FOR_ALL_MESSAGES;
				break;
			default:
				System.err.println("Invalid MIMESupport: " + value);
				break;
			}
		}
		return retVal;
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace defaultNamespace, Namespace[] nsDeclare,
			EASVersion easVersion, BaseElement parent) {
		// Below EAS 2.5 the element writes nothing, and the buffer is returned untouched. At 2.5
		// or later the inherited enumeration serialization is used.
		return easVersion.compareTo(EASVersion.EAS_2_5) >= 0 ? super
				.makeupRequestXML(sb, defaultNamespace, nsDeclare, easVersion, parent) : sb;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "MIMESupport";
	}

}
