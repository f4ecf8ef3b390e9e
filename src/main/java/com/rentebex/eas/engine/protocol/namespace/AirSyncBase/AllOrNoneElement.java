/*
 * Wraps the AllOrNone flag as a boolean element. Integer or text input becomes true for any
 * non-zero value, and the tag is left out of requests for older protocol versions.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AllOrNoneElement extends BooleanElement implements TargetNamespace {
	private AllOrNoneElement(boolean v) {
		super(v);
	}
	
	public static AllOrNoneElement createInstance(Integer v) {
		// Zero maps to false and every other value, negatives included, maps to true; null input
		// yields no element.
		return (v != null ? new AllOrNoneElement(v != 0) : null);
	}

	/** Null or non-numeric text gives null. */
	public static AllOrNoneElement createInstance(String s) {
		try {
			// Surrounding whitespace is trimmed first, so " 1 " parses as 1 and gives true.
			return (s != null) ? createInstance(Integer.valueOf(s.trim())) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static AllOrNoneElement createInstance(Element e) {
		// An empty element reads as "", which fails the integer parse and so yields null rather
		// than false.
		return createInstance((e.getChildCount() > 0) ? (String) e.getChild(0) : "");
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer b, 
			Namespace default_ns, Namespace[] declared_ns, 
			EASVersion ver, BaseElement parent) {
	
		// Versions below EAS_12_0 get the buffer back unchanged, so the tag is silently omitted.
		return (ver.compareTo(EASVersion.EAS_12_0) >= 0 ? 
				super.makeupRequestXML(b, default_ns, declared_ns, ver, parent) : b);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "AllOrNone";
	}
}
