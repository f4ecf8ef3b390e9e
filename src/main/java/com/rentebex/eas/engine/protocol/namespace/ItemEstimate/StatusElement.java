/*
 * Maps the numeric Status of an ItemEstimate response to an enumeration element carrying a
 * description. Codes 1 to 4 return shared constants. Any other integer yields a new element
 * described as "Unknown status", so identity comparison only works for the four known codes.
 * Status text is parsed with Integer.parseInt, so a childless element ("") or non-numeric text
 * throws NumberFormatException instead of returning null.
 */
package com.rentebex.eas.engine.protocol.namespace.ItemEstimate;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * <code><b>ItemEstimate.Status</b></code> enumeration-element.
 */
public final class StatusElement
extends EnumerationElement
implements TargetNamespace
{

	private StatusElement(
		int status,
		String description)
	{
		super(status, description);
	}

	private StatusElement(
		String status,
		String description)
	{
		this(Integer.parseInt(status), description);
	}


	private static StatusElement getInstance(
		int status)
	{
		// Example: text "3" parses to 3 and returns INVALID_SYNC_STATE. Text "7" returns a new
		// StatusElement with code 7 that is not equal by identity to any constant.
		switch(status)
		{
		case 0x01:
			return SUCCESS;
		case 0x02:
			return INVALID_COLLECTION;
		case 0x03:
			return INVALID_SYNC_STATE;
		case 0x04:
			return INVAILD_SYNC_KEY;
		default:
			return new StatusElement(status, "Unknown status");
		}
	}

	static StatusElement getInstance(
		String status)
	{
		// Decimal parsing means "01" gives 1 and thus SUCCESS, while "0x01" throws.
		return getInstance(Integer.parseInt(status));
	}


	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}


	public static StatusElement createInstance(
		Element element)
	{
		return getInstance(element.getChildCount() > 0 ?
			(String)element.getChild(0) : "");
	}

	public String tagName()
	{
		return ELEMENT_TAG;
	}


	public static final String ELEMENT_TAG = "Status";

	public static final StatusElement SUCCESS =
		new StatusElement(0x01, "Success.");

	public static final StatusElement INVALID_COLLECTION =
		new StatusElement(0x02, "A collection was invalid or one of the " +
			"specified collection IDs was invalid.");

	public static final StatusElement INVALID_SYNC_STATE =
		new StatusElement(0x03, "Synchronization state has not been primed " +
			"yet. The Sync command must be performed first.");

	public static final StatusElement INVAILD_SYNC_KEY =
		new StatusElement(0x04, "The specified synchronization key was " +
			"invalid.");

}
