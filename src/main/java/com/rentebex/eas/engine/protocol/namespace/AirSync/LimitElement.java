/*
 * Wraps the integer Limit value and builds it either from text or from a kXML element.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Limit element: an integer giving the maximum number of items to include in the response.
 */
public final class LimitElement extends IntegerElement implements
		TargetNamespace {

	private LimitElement(int value) {
		super(value);
	}


	
	/**
	 * A null string yields null without logging. Text that is not an int, such as "ten", is logged
	 * to stderr and yields null.
	 */
	public static LimitElement createInstance(final String strInt) {
		if (strInt != null) {
			try {
				return new LimitElement(Integer.parseInt(strInt));
			} catch(NumberFormatException ne) {
				System.err.println("Invalid Limit: " + strInt);
			}
		}
		return null;
	}
	
	/**
	 * The first child is taken as the text. An element with no children passes an empty string,
	 * which fails to parse, is logged and yields null.
	 */
	public static LimitElement createInstance(Element xmlLimit) {
		return LimitElement.createInstance(xmlLimit.getChildCount() > 0 ?
				(String)xmlLimit.getChild(0) : "");
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "Limit";
	}

}
