/*
 * Holds a recurrence interval as an integer element. The typed factory accepts only positive
 * values and clamps them by recurrence type. The package-private parser used for incoming XML
 * keeps any integer as it is.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceIntervalElement extends IntegerElement implements TargetNamespace {
	// Finals fields(Singleton Key)
	public static final String ELEMENT_TAG = "Recurrence_Interval";

	//
	// Static Methods
	//
	public static RecurrenceIntervalElement createInstance(RecurrenceTypeElement aType, String text) {
		if (text!=null) {
			try {
				int num = Integer.parseInt(text);
				// The caps are 999 for daily; 99 for weekly, monthly and monthly-on-nth-day; and 1
				// for both yearly types. For example, "150" with a weekly type gives 99. Zero,
				// negatives and any other type fall through to the log line and null.
				if (num>0)
					if (aType == RecurrenceTypeElement.RECUR_DAILY)
						return new RecurrenceIntervalElement(Math.min(num,999));
					else if (aType == RecurrenceTypeElement.RECUR_WEEKLY || aType == RecurrenceTypeElement.RECUR_MONTHLY || aType == RecurrenceTypeElement.RECUR_MONTHLY_ON_NTH_DAY)
						return new RecurrenceIntervalElement(Math.min(num,99));
					else if (aType == RecurrenceTypeElement.RECUR_YEARLY || aType == RecurrenceTypeElement.RECUR_YEARLY_ON_NTH_DAY)
						return new RecurrenceIntervalElement(Math.min(num,1));
			}
			catch (NumberFormatException nfe) { }
			System.err.println("Invalid RecurrenceInterval: " + text);
		}
		return null;
	}
	static RecurrenceIntervalElement createInstance(String text) {
		if (text!=null)
			try {
				// There is no range or sign check here, so "0" or "-3" read from XML are kept.
				return new RecurrenceIntervalElement(Integer.parseInt(text));
			} catch (NumberFormatException nfe) {
				System.err.println("Invalid RecurrenceInterval: " + text);
			}
		return null;
	}
	public static RecurrenceIntervalElement createInstance(Element element) {
		return createInstance((element.getChildCount()>0)? (String)element.getChild(0) : "");
	}

	//
	// Implements TargetNamespace interface
	//
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	//
	// Constructors
	//
	private RecurrenceIntervalElement(int num) {
		super(num);
	}

}
