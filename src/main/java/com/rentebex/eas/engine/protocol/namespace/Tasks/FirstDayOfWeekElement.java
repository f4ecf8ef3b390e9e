/*
 * Holds a Tasks FirstDayOfWeek integer that is read from a kXML element's first text child and
 * written to request XML by the IntegerElement superclass under ELEMENT_TAG and the interface's
 * TARGET_NAMESPACE, only when the protocol version allows it.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class FirstDayOfWeekElement extends IntegerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "FirstDayOfWeek";

	public FirstDayOfWeekElement(int value) {
		super(value);
	}

	static private FirstDayOfWeekElement createInstance(String value) {
		if (value != null) {
			try {
				return new FirstDayOfWeekElement(Integer.parseInt(value));
			} catch (NumberFormatException e) {
				System.err.println("Invalid value: " + value);
			}
		}
		return null;
	}

	static public FirstDayOfWeekElement createInstance(Element element) {
		// With no child, the empty string is passed on; parseInt rejects it, so the result is null
		// after an error line.
		return createInstance(element.getChildCount() > 0 ? (String) element
				.getChild(0) : "");
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer buffer,
			Namespace currentNS, Namespace[] parentNSlist,
			EASVersion version, BaseElement parentElement) {
		// Output starts at EAS_14_1: any version that orders at or after it is serialized, and
		// earlier ones leave the buffer as it was.
		if (EASVersion.EAS_14_1.compareTo(version) <= 0)
			return super.makeupRequestXML(buffer, currentNS, parentNSlist,
					version, parentElement);
		return buffer;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

}
