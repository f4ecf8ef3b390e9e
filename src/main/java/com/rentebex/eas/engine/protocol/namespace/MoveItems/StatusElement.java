/*
 * Maps the numeric Status text of a MoveItems Response to a status value: codes 1 to 7 return
 * shared constants, and any other number gets a new instance labelled unknown. Parsing runs
 * createInstance, then getInstance(String), then getInstance(int).
 */
package com.rentebex.eas.engine.protocol.namespace.MoveItems;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StatusElement extends EnumerationElement implements
		TargetNamespace {
	public static final StatusElement INVALID_SRC_ID = new StatusElement(1,
			"Invalid source collection ID.");
	public static final StatusElement INVALID_DEST_ID = new StatusElement(2,
			"Invalid destination collection ID.");
	public static final StatusElement SUCCESS = new StatusElement(3, "Success.");
	public static final StatusElement SAME_ID = new StatusElement(4,
			"Source and destination collection IDs are the same.");
	public static final StatusElement FAILURE = new StatusElement(5,
			"A failure occurred during the MoveItem operation.");
	public static final StatusElement ALREADY_EXIST = new StatusElement(6,
			"An item with that name already exists at the destination.");
	public static final StatusElement LOCKED = new StatusElement(7,
			"Source or destination item was locked.");

	private StatusElement(int value, String description) {
		super(value, description);
	}

	/**
	 * For example, 3 gives the SUCCESS constant, while 9 gives a fresh StatusElement with value 9,
	 * so an unknown code never returns one of the seven constants.
	 */
	static private StatusElement getInstance(int value) {
		StatusElement statusElement;

		switch (value) {
		case 1:
			statusElement = INVALID_SRC_ID;
			break;

		case 2:
			statusElement = INVALID_DEST_ID;
			break;

		case 3:
			statusElement = SUCCESS;
			break;

		case 4:
			statusElement = SAME_ID;
			break;

		case 5:
			statusElement = FAILURE;
			break;

		case 6:
			statusElement = ALREADY_EXIST;
			break;

		case 7:
			statusElement = LOCKED;
			break;

		default:
			statusElement = new StatusElement(value, "Unknown status");
			break;
		}

		return statusElement;
	}

	/**
	 * Integer.parseInt is not guarded here, so null, empty or non-numeric text throws
	 * NumberFormatException to the caller, unlike the MeetingResponse status parser, which returns
	 * null.
	 */
	static StatusElement getInstance(String value) {
		return getInstance(Integer.parseInt(value));
	}

	/**
	 * An empty Status tag reaches parseInt as an empty string and therefore throws.
	 */
	static public StatusElement createInstance(Element root) {
		// check if the value node exists
		String itemId = root.getChildCount() > 0 ? (String) root.getChild(0)
				: "";
		return getInstance(itemId);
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
