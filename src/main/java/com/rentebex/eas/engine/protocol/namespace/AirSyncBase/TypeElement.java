/*
 * Maps the body Type codes 1 to 4 (plain text, HTML, RTF, MIME) to shared constants. The String
 * and Element factories parse text and hand the number to the Integer factory, which holds the
 * only code-to-constant table. The result is always one of the constants or null. The element is
 * written into requests only for protocol 12.0 and later.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class TypeElement extends EnumerationElement implements
		TargetNamespace {

	private TypeElement(int code, String description) {
		super(code, description);
	}

	public static final TypeElement PLAIN_TEXT = new TypeElement(1, "Plain text");

	public static final TypeElement HTML = new TypeElement(2, "HTML");

	public static final TypeElement RTF = new TypeElement(3, "RTF");

	public static final TypeElement MIME = new TypeElement(4, "MIME");

	public static TypeElement createInstance(String string) {
		TypeElement typeElement = null;
		if (string != null) {
			try {
				// Text that is not a number is caught and logged here. A number outside 1 to 4
				// parses fine and is logged by the Integer overload instead; for example, "9"
				// prints "Invalid Type: 9" and returns null.
				typeElement = createInstance(Integer.valueOf(Integer.parseInt(string)));
			} catch (NumberFormatException e) {
				System.err.println("Invalid Type: " + string);
			}
		}
		return typeElement;
	}

	public static TypeElement createInstance(Element element) {
		// A childless element becomes the empty string, which fails parsing, prints a message and
		// yields null.
		return createInstance((element.getChildCount() > 0 ? (String) element
				.getChild(0) : ""));
	}

	public static TypeElement createInstance(Integer integer) {
		TypeElement typeElement = null;
		if (integer != null) {
			// Switching on the Integer unboxes it, which is why null is checked first.
			switch (integer) {
			case 1:
				typeElement = PLAIN_TEXT;
				break;
			case 2:
				typeElement = HTML;
				break;
			case 3:
				typeElement = RTF;
				break;
			case 4:
				typeElement = MIME;
				break;
			default:
				System.err.println("Invalid Type: " + integer.toString());
				break;
			}
		}
		return typeElement;
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer buff,
			Namespace defaultNamespace, Namespace[] declaredNamespace,
			EASVersion version, BaseElement parent) {
		// Below 12.0 the buffer comes back untouched, so Type is not written.
		return (version.compareTo(EASVersion.EAS_12_0) >= 0 ? super
				.makeupRequestXML(buff, defaultNamespace, declaredNamespace,
						version, parent) : buff);
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "Type";
	}
}
