/*
 * Defines the nine MIMETruncation levels as shared constants. They run from truncating all body
 * text to sending complete MIME data. The class maps integer codes 0 through 8 onto them and omits
 * the element from requests before protocol version 2.5.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public class MIMETruncationElement extends EnumerationElement implements
		TargetNamespace {
	public static final MIMETruncationElement ALL = new MIMETruncationElement(
			0, "Truncate all body text.");
	public static final MIMETruncationElement OVER_4096 = new MIMETruncationElement(
			1, "Truncate text over 4,096 characters.");
	public static final MIMETruncationElement OVER_5120 = new MIMETruncationElement(
			2, "Truncate text over 5,120 characters.");
	public static final MIMETruncationElement OVER_7168 = new MIMETruncationElement(
			3, "Truncate text over 7,168 characters.");
	public static final MIMETruncationElement OVER_10240 = new MIMETruncationElement(
			4, "Truncate text over 10,240 characters.");
	public static final MIMETruncationElement OVER_20480 = new MIMETruncationElement(
			5, "Truncate text over 20,480 characters.");
	public static final MIMETruncationElement OVER_51200 = new MIMETruncationElement(
			6, "Truncate text over 51,200 characters.");
	public static final MIMETruncationElement OVER_102400 = new MIMETruncationElement(
			7, "Truncate text over 102,400 characters.");
	public static final MIMETruncationElement NONE = new MIMETruncationElement(
			8, "Do not truncate; send complete MIME data.");

	private MIMETruncationElement(int value, String stmt) {
		super(value, stmt);
	}

	/**
	 * Each code returns the static constant built with the same number. For example, 5 gives
	 * OVER_20480 and 8 gives NONE. Codes outside 0 to 8 are logged and yield null, and null yields
	 * null silently. OptionsElement.createInstance relies on this null result when no MIME
	 * truncation is requested.
	 */
	public static MIMETruncationElement createInstance(final Integer value) {
		MIMETruncationElement retVal = null;
		if (value != null) {
			switch (value) {
			case 0:
				retVal = ALL;
				break;
			case 1:
				retVal = OVER_4096;
				break;
			case 2:
				retVal = OVER_5120;
				break;
			case 3:
				retVal = OVER_7168;
				break;
			case 4:
				retVal = OVER_10240;
				break;
			case 5:
				retVal = OVER_20480;
				break;
			case 6:
				retVal = OVER_51200;
				break;
			case 7:
				retVal = OVER_102400;
				break;
			case 8:
				retVal = NONE;
				break;
			default:
				System.err.println("Invalid MIMETruncation: " + value);
				break;
			}
		}
		return retVal;
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace defaultNamespace, Namespace[] nsDeclare,
			EASVersion easVersion, BaseElement parent) {
		// For versions before 2.5 nothing is appended and sb comes back as passed in. Otherwise
		// serialization is delegated to EnumerationElement.
		return easVersion.compareTo(EASVersion.EAS_2_5) >= 0 ? super
				.makeupRequestXML(sb, defaultNamespace, nsDeclare, easVersion, parent) : sb;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "MIMETruncation";
	}
}
