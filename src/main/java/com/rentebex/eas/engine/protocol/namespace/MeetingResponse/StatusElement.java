/*
 * Maps the numeric Status text of a MeetingResponse Result to a status value: codes 1 to 4 return
 * shared constants, while other numbers get a fresh instance labelled unknown.
 */
package com.rentebex.eas.engine.protocol.namespace.MeetingResponse;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StatusElement extends EnumerationElement implements
		TargetNamespace {
	public static final StatusElement SUCCESS = new StatusElement(1, "Success.");
	public static final StatusElement INVALID_REQUEST = new StatusElement(2,
			"Invalid meeting request.");
	public static final StatusElement MAILBOX_ERROR = new StatusElement(3,
			"An error occurred on the mailbox.");
	public static final StatusElement SERVER_ERROR = new StatusElement(4,
			"Error occurred on Exchange server.");

	private StatusElement(int value, String description) {
		super(value, description);
	}

	/**
	 * Returns null both for null input and for text that is not a number, after printing the text
	 * to standard error; for example "7" yields a new unknown status with value 7, while "abc"
	 * yields null.
	 */
	static StatusElement createInstance(String value) {
		if (value != null) {
			try {
				int status = Integer.parseInt(value);

				switch (status) {
				case 1:
					return SUCCESS;

				case 2:
					return INVALID_REQUEST;

				case 3:
					return MAILBOX_ERROR;

				case 4:
					return SERVER_ERROR;

				default:
					return new StatusElement(status, "Unknown status");
				}
			} catch (NumberFormatException e) {
				System.err.println("Invalid value: " + value);
			}
		}

		return null;
	}

	/**
	 * An empty Status tag passes an empty string, which fails to parse and so yields null.
	 */
	static public StatusElement createInstance(Element root) {
		// check if the value node exists
		String value = root.getChildCount() > 0 ? (String) root.getChild(0)
				: "";
		return createInstance(value);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "Status";
	}

}
