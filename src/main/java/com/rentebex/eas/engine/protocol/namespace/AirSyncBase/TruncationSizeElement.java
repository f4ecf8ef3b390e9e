/*
 * Holds a non-negative truncation size built from an Integer, from text or from a parsed DOM
 * element. It is written into requests only for protocol 12.0 and later. The String and Element
 * factories narrow down to the Integer factory, so every path applies the same range check.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class TruncationSizeElement extends IntegerElement implements
		TargetNamespace {

	private TruncationSizeElement(int ival) {
		super(ival);
	}

	/**
	 * Zero is accepted and negative values give null; for example, -1 yields null and 0 yields an
	 * element holding 0.
	 */
	public static TruncationSizeElement createInstance(Integer integer) {
		return ((integer != null && integer.intValue() >= 0) ? new TruncationSizeElement(
				Math.min(integer.intValue(), Integer.MAX_VALUE))
				: null);
	}

	/** Null or non-numeric text gives null. */
	public static TruncationSizeElement createInstance(String s) {
		try {
			// The text is trimmed first, so " 512 " yields 512. "-1" parses but is rejected by the
			// Integer overload and comes back null.
			return (s != null) ? createInstance(Integer.valueOf(s.trim())) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static TruncationSizeElement createInstance(Element e) {
		// A childless element passes the empty string, which Integer.valueOf rejects, so the
		// result is null.
		return createInstance((e.getChildCount() > 0) ? (String) e.getChild(0) : "");
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer buff,
			Namespace defaultNamespace, Namespace[] declaredNamespace,
			EASVersion version, BaseElement parent) {
		// Below 12.0 the buffer is returned unchanged, so the size is omitted from the request.
		return (version.compareTo(EASVersion.EAS_12_0) >= 0 ? super
				.makeupRequestXML(buff, defaultNamespace, declaredNamespace,
						version, parent) : buff);
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "TruncationSize";
	}
}
