/*
 * Parses the Tasks Complete flag from its integer text, treating any nonzero value as true.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/** <b>Tasks.Complete</b>
 * <p>
 * Complete
 * </p>
 * <p>
 * This node defines how to create a <b>Complete</b> element.
 */
public final class CompleteElement extends BooleanElement implements TargetNamespace {

	private CompleteElement(boolean value) {
		super(value);
	}


	public static CompleteElement createInstance(String value) {

		CompleteElement instance = null;

		if (value != null) {
			try {
				// "1" gives true and "0" gives false. Non-numeric text prints a message and the
				// method returns null, as it does silently for null input.
				instance = new CompleteElement(Integer.parseInt(value) != 0);
			} catch (final NumberFormatException e) {
				System.err.println("Invalid Complete: "+value);
			}
		}

		return instance;

	}


	public static CompleteElement createInstance(Element element) {
		// An element with no children yields null, since the empty string does not parse.
		return createInstance(element.getChildCount() > 0 ? ((String) element.getChild(0)) : "");
	}


	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}


	@Override
	public String tagName() {
		return "Complete";
	}

}
