/*
 * Defines the fixed set of AirSync FilterType values as shared constants, each with a numeric code
 * and a display name. Two factories turn a string or an Integer into one of those constants,
 * returning null for anything unmapped.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class FilterTypeElement extends EnumerationElement implements
		TargetNamespace {

	/**
	 * No factory in this class maps any input to this constant, so it is only reachable by direct
	 * reference.
	 */
	public static final FilterTypeElement INVALID_FILTER = new FilterTypeElement(
			1000, "invalid filter");
	public static final FilterTypeElement BY_NO_FILTER = new FilterTypeElement(
			0, "No filter-synchronize all items");
	public static final FilterTypeElement BY_1_DAY_BACK = new FilterTypeElement(
			1, "1 day back");
	public static final FilterTypeElement BY_3_DAY_BACK = new FilterTypeElement(
			2, "3 day back");
	public static final FilterTypeElement BY_1_WEEK_BACK = new FilterTypeElement(
			3, "1 week back");
	public static final FilterTypeElement BY_2_WEEK_BACK = new FilterTypeElement(
			4, "2 weeks back");
	public static final FilterTypeElement BY_1_MONTH_BACK = new FilterTypeElement(
			5, "1 month back");
	public static final FilterTypeElement BY_3_MONTH_BACK = new FilterTypeElement(
			6, "3 months back");
	public static final FilterTypeElement BY_6_MONTH_BACK = new FilterTypeElement(
			7, "6 months back");
	public static final FilterTypeElement BY_INCOMPLETE_TASK = new FilterTypeElement(
			8, "Filter by incomplete tasks");

	private FilterTypeElement(int enumValue, final String displayName) {
		super(enumValue, displayName);
	}
	
	/**
	 * Parses the text and delegates to the Integer factory. For example, "3" becomes
	 * BY_1_WEEK_BACK. Non-numeric text such as "abc" is logged and yields null. A null string
	 * yields null without logging.
	 */
	public static FilterTypeElement createInstance(final String value) {
		FilterTypeElement retVal = null;
		if (value != null) {
			try {
				retVal = FilterTypeElement.createInstance(Integer.parseInt(value));
			} catch (NumberFormatException ex) {
				System.err.println("Invalid FilterType: " + value);
			}
		}
		return retVal;
	}
	
	/**
	 * Codes 0 through 8 return the existing static instances, so no new objects are created. A
	 * code outside that range, such as 9, is logged and yields null. A null argument yields null
	 * silently, which lets callers pass optional filters straight through.
	 */
	public static FilterTypeElement createInstance(final Integer value) {
		FilterTypeElement retVal = null;
		if (value != null) {
			switch (value) {
			case 0:
				retVal = BY_NO_FILTER;
				break;
			case 1:
				retVal = BY_1_DAY_BACK;
				break;
			case 2:
				retVal = BY_3_DAY_BACK;
				break;
			case 3:
				retVal = BY_1_WEEK_BACK;
				break;
			case 4:
				retVal = BY_2_WEEK_BACK;
				break;
			case 5:
				retVal = BY_1_MONTH_BACK;
				break;
			case 6:
				retVal = BY_3_MONTH_BACK;
				break;
			case 7:
				retVal = BY_6_MONTH_BACK;
				break;
			case 8:
				retVal = BY_INCOMPLETE_TASK;
				break;
			default:
				System.err.println("Invalid FilterType: " + value);
				break;
			}
		}
		return retVal;
	}
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "FilterType";
	}
}
