/*
 * Turns the numeric Method value of an attachment into one of six shared constants and writes it
 * into requests only for protocol 12.0 and later. Parsing goes through createInstance, which reads
 * the element's first child as text, parses it as an int and returns the matching constant.
 * Callers can therefore compare results by identity. Unknown or unparsable text prints a message
 * to standard error and yields null.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MethodElement extends EnumerationElement implements
		TargetNamespace {

	/**
	 * Private, so the constants declared below are the only instances that can exist.
	 */
	private MethodElement(int code, String description) {
		super(code, description);
	}

	public static final MethodElement REGULAR_ATTACHMENT = new MethodElement(1,
			"The attachment is a regular attachment. This is the most common value.");

	public static final MethodElement RESERVED_1 = new MethodElement(2,
			"Do not use.");

	public static final MethodElement RESERVED_2 = new MethodElement(3,
			"Do not use.");

	public static final MethodElement RESERVED_3 = new MethodElement(4,
			"Do not use.");

	public static final MethodElement ATTACH_EMBEDDED_MSG = new MethodElement(
			5, "Indicates that the attachment is an e-mail message, and the "
					+ "attachment file has an .eml extension.");

	public static final MethodElement ATTACH_OLE = new MethodElement(6,
			"Indicates that the attachment is an embedded OLE object, such "
					+ "as an inline image.");

	/**
	 * Codes 1 to 6 map to the constants in declaration order. For example, "5" returns
	 * ATTACH_EMBEDDED_MSG, while "7" or "abc" falls through to the error message and returns null.
	 * A null string returns null without printing anything.
	 */
	public static MethodElement createInstance(String string) {
		if (string != null) {
			try {
				switch (Integer.parseInt(string)) {
				case 1:
					return REGULAR_ATTACHMENT;
				case 2:
					return RESERVED_1;
				case 3:
					return RESERVED_2;
				case 4:
					return RESERVED_3;
				case 5:
					return ATTACH_EMBEDDED_MSG;
				case 6:
					return ATTACH_OLE;
				default:
					break;
				}
			} catch (NumberFormatException e) {
			}
			System.err.println("Invalid Method: " + string);
		}
		return null;
	}

	public static MethodElement createInstance(Element element) {
		// An element with no children passes the empty string, which fails parsing and so prints
		// the error and returns null. The cast expects the first child to be text.
		return createInstance((element.getChildCount() > 0 ? (String) element.getChild(0) : ""));
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer buff,
			Namespace defaultNamespace, Namespace[] declaredNamespace,
			EASVersion version, BaseElement parent) {
		// For versions below 12.0 the buffer comes back unchanged, so the element is left out of
		// the request entirely rather than written empty.
		return (version.compareTo(EASVersion.EAS_12_0) >= 0 ? super
				.makeupRequestXML(buff, defaultNamespace, declaredNamespace,
						version, parent) : buff);
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "Method";
	}
}
