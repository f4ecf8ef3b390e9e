/*
 * Turns the Tasks Importance code 0, 1 or 2 into one of three shared constants, so every parsed
 * value is one of those instances.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/** <b>Tasks.Importance</b>
 * <p>
 * Importance
 * </p>
 * <p>
 * This node defines how to create a <b>Importance</b> element.
 */
public final class ImportanceElement extends EnumerationElement implements TargetNamespace {

	/* 0 - Low */
	public static final ImportanceElement LOW = new ImportanceElement(0, "Low importance.");

	/* 1 - Normal */
	public static final ImportanceElement NORMAL = new ImportanceElement(1, "Normal importance.");

	/* 2 - High */
	public static final ImportanceElement HIGH = new ImportanceElement(2, "High importance.");


	private ImportanceElement(int value, String description) {
		super(value, description);
	}


	/**
	 * Null returns null silently; any text that does not map to a constant ends with one message
	 * and null.
	 */
	public static ImportanceElement createInstance(String value) {

		ImportanceElement instance = null;

		if (value != null) {

			try {

				// An out-of-range code such as "5" matches no case and leaves instance null. A
				// non-numeric or empty string throws inside the try. Both cases reach the message
				// below.
				switch (Integer.parseInt(value)) {

				case 0:
					instance = LOW;
					break;

				case 1:
					instance = NORMAL;
					break;

				case 2:
					instance = HIGH;
					break;

				}

			} catch (final NumberFormatException e) {}

			if (instance == null)
				System.err.println("Invalid Importance: "+value);

		}

		return instance;

	}


	public static ImportanceElement createInstance(Element element) {
		return createInstance(element.getChildCount() > 0 ? ((String) element.getChild(0)) : "");
	}


	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}


	@Override
	public String tagName() {
		return "Importance";
	}

}
