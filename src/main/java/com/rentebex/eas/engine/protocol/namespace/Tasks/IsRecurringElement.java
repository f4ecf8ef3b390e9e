/*
 * Parses the Tasks IsRecurring flag from integer text and writes it to requests only for versions
 * below EAS 12.0.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/** <b>Tasks.IsRecurring</b>
 * <p>
 * IsRecurring
 * </p>
 * <p>
 * This node defines how to create a <b>IsRecurring</b> element.
 */
public final class IsRecurringElement extends BooleanElement implements TargetNamespace { /* Only serialized before EAS 12.0 */

	private IsRecurringElement(boolean value) {
		super(value);
	}


	public static IsRecurringElement createInstance(String value) {

		IsRecurringElement instance = null;

		if (value != null) {
			try {
				// Nonzero means true, so "1" and "2" both give true and "0" gives false;
				// unparseable text prints a message and leaves the result null.
				instance = new IsRecurringElement(Integer.parseInt(value) != 0);
			} catch (final NumberFormatException e) {
				System.err.println("Invalid IsRecurring: "+value);
			}
		}

		return instance;

	}


	public static IsRecurringElement createInstance(Element element) {
		// With no children the empty string fails to parse and null is returned.
		return createInstance(element.getChildCount() > 0 ? ((String) element.getChild(0)) : "");
	}


	@Override
	public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement parent) {
		// From EAS 12.0 on, the untouched buffer is returned, so the flag is not written.
		return ( (version.compareTo(EASVersion.EAS_12_0) < 0) ? super.makeupRequestXML(buffer, defaultNamespace, declaredNamespace, version, parent) : buffer );
	}


	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}


	@Override
	public String tagName() {
		return "IsRecurring";
	}

}
