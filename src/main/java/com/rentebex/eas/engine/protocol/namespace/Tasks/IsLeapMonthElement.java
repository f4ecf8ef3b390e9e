/*
 * Holds a Tasks IsLeapMonth integer, parsed from a kXML element's first text child and written by
 * the IntegerElement superclass under ELEMENT_TAG, with the same EAS_14_0 version gate as the
 * CalendarType element.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class IsLeapMonthElement extends IntegerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "IsLeapMonth";

	public IsLeapMonthElement(int value) {
		super(value);
	}

	static private IsLeapMonthElement createInstance(String value) {
		// Non-integer text such as "yes" is reported on standard error and gives null rather than
		// an element; the number is not range-checked here, so 2 is kept as 2.
		if (value != null) {
			try {
				return new IsLeapMonthElement(Integer.parseInt(value));
			} catch (NumberFormatException e) {
				System.err.println("Invalid value: " + value);
			}
		}
		return null;
	}

	static public IsLeapMonthElement createInstance(Element element) {
		return createInstance(element.getChildCount() > 0 ? (String) element
				.getChild(0) : "");
	}
	
    @Override
    public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace currentNS, Namespace[] parentNSlist, EASVersion version, BaseElement parentElement)
    {
	// Before EAS_14_0 the buffer is returned unchanged.
	if (EASVersion.EAS_14_0.compareTo(version) > 0)
	    return buffer;
	return super.makeupRequestXML(buffer, currentNS, parentNSlist, version, parentElement);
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
