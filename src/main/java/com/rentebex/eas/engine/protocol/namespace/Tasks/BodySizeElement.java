/*
 * Parses a Tasks BodySize integer from text and writes it to requests only below EAS 12.0.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/** <b>Tasks.BodySize</b>
 * <p>
 * BodySize
 * </p>
 * <p>
 * This node defines how to create a <b>BodySize</b> element.
 */
public final class BodySizeElement extends IntegerElement implements TargetNamespace { /* Only serialized before EAS 12.0 */

	private BodySizeElement(int value) {
		super(value);
	}


	/**
	 * Null input gives null without a message. Text that is not an integer, such as "12k", prints
	 * a message and gives null, while "2048" gives an element holding 2048.
	 */
	public static BodySizeElement createInstance(String value) {

		BodySizeElement instance = null;

		if (value != null) {
			try {
				instance = new BodySizeElement(Integer.parseInt(value));
			} catch (final NumberFormatException e) {
				System.err.println("Invalid BodySize: "+value);
			}
		}

		return instance;

	}


	public static BodySizeElement createInstance(Element element) {
		// With no children the empty string fails to parse, so the result is null after a message.
		return createInstance(element.getChildCount() > 0 ? ((String) element.getChild(0)) : "");
	}


	@Override
	public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement parent) {
		// From EAS 12.0 on, the buffer is returned unchanged, so the element is left out.
		return ( (version.compareTo(EASVersion.EAS_12_0) < 0) ? super.makeupRequestXML(buffer, defaultNamespace, declaredNamespace, version, parent) : buffer );
	}


	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}


	@Override
	public String tagName() {
		return "BodySize";
	}

}
