/*
 * Maps the NativeBodyType codes 1 to 3 (plain text, HTML, RTF) to shared constants, which
 * createInstance returns so results compare by identity. The element is written into requests only
 * for protocol 12.0 and later. Bad input yields null after a message on standard error.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class NativeBodyTypeElement extends EnumerationElement implements
		TargetNamespace {

	private NativeBodyTypeElement(int code, String description) {
		super(code, description);
	}

	public static final NativeBodyTypeElement PLAIN_TEXT = new NativeBodyTypeElement(
			1, "Plain text");

	public static final NativeBodyTypeElement HTML = new NativeBodyTypeElement(
			2, "HTML");

	public static final NativeBodyTypeElement RTF = new NativeBodyTypeElement(3,
			"RTF");

	/**
	 * "2" returns HTML. "0", "4" or non-numeric text prints "Invalid NativeBodyType" with the
	 * input and returns null. A null string returns null silently.
	 */
	public static NativeBodyTypeElement createInstance(String string) {
		if (string != null) {
			try {
				switch (Integer.parseInt(string)) {
				case 1:
					return PLAIN_TEXT;
				case 2:
					return HTML;
				case 3:
					return RTF;
				default:
					break;
				}
			} catch (NumberFormatException e) {
			}
			System.err.println("Invalid NativeBodyType: " + string);
		}
		return null;
	}

	public static NativeBodyTypeElement createInstance(Element element) {
		// A childless element becomes the empty string, which fails parsing and ends in null. The
		// first child is cast to String.
		return createInstance((element.getChildCount() > 0 ? (String) element
				.getChild(0) : ""));
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer buff,
			Namespace defaultNamespace, Namespace[] declaredNamespace,
			EASVersion version, BaseElement parent) {
		// Below 12.0 the buffer is returned as is, so nothing is written for this element.
		return (version.compareTo(EASVersion.EAS_12_0) >= 0 ? super
				.makeupRequestXML(buff, defaultNamespace, declaredNamespace,
						version, parent) : buff);
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "NativeBodyType";
	}
}
