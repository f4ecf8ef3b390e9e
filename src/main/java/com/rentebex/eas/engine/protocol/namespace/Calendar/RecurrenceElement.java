/*
 * Models a calendar recurrence rule as a container element whose children are the rule's parts,
 * each also exposed as a public final field. Three factories build it: one from eleven raw
 * strings, one from eight raw strings with stricter checks, and one from a parsed kXML element.
 * The string factories parse the recurrence type first and pass it into the type-aware child
 * factories, so parts that do not fit the type come back null. The XML factory parses each child
 * on its own, with no cross-checks.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceElement extends ContainerElement implements TargetNamespace {
	// Finals fields(Singleton Key)
	public static final String ELEMENT_TAG = "Recurrence";

	// Instance Fields
	public final RecurrenceTypeElement mType;
	/**
	 * Any of these fields may be null when its part was absent, invalid or rejected for the
	 * recurrence type; the same object is also added as a child.
	 */
	public final RecurrenceOccurrencesElement mOccurrences;
	public final RecurrenceIntervalElement mInterval;
	public final RecurrenceUntilElement mUntil;
	//Yearly or YearlyOnNthDay
	public final RecurrenceMonthOfYearElement mMonthOfYear;
	public final RecurrenceWeekOfMonthElement mWeekOfMonth;
	//Monthly or Yearly
	public final RecurrenceDayOfMonthElement mDayOfMonth;
	//Weekly or MonthlyOnNthDay
	public final RecurrenceDayOfWeekElement mDayOfWeek;
	//Optional
	public final CalendarTypeElement mCalendarType;
	public final IsLeapMonthElement mIsLeapMonth;
	public final FirstDayOfWeekElement mFirstDayOfWeek;

	//
	// Constructors
	//
	private RecurrenceElement(
			RecurrenceTypeElement aType,
			RecurrenceOccurrencesElement aOccurrences,
			RecurrenceIntervalElement aInterval,
			RecurrenceDayOfWeekElement aDayOfWeek,
			RecurrenceDayOfMonthElement aDayOfMonth,
			RecurrenceWeekOfMonthElement aWeekOfMonth,
			RecurrenceMonthOfYearElement aMonthOfYear,
			RecurrenceUntilElement aUntil,
			CalendarTypeElement aCalendarType,
			IsLeapMonthElement aIsLeapMonth,
			FirstDayOfWeekElement aFirstDayOfWeek
			) {
		// Children are added in a fixed order that differs from the parameter order: type,
		// occurrences, interval, until, month of year, week of month, day of month, day of week,
		// then the three optional parts. Null arguments are passed to addChild as well.
		mType = aType;				addChild(aType);
		mOccurrences = aOccurrences;addChild(aOccurrences);
		mInterval = aInterval;		addChild(aInterval);
		mUntil = aUntil;			addChild(aUntil);
		mMonthOfYear = aMonthOfYear;addChild(aMonthOfYear);
		mWeekOfMonth = aWeekOfMonth;addChild(aWeekOfMonth);
		mDayOfMonth = aDayOfMonth;	addChild(aDayOfMonth);
		mDayOfWeek = aDayOfWeek;	addChild(aDayOfWeek);
		mCalendarType = aCalendarType;			addChild(aCalendarType);
		mIsLeapMonth = aIsLeapMonth;			addChild(aIsLeapMonth);
		mFirstDayOfWeek = aFirstDayOfWeek;		addChild(aFirstDayOfWeek);
	}

	//
	// Static Methods
	//
	public static RecurrenceElement createInstance(
			String aTypeValue,
			String aOccurrencesValue,
			String aIntervalValue,
			String aDayOfWeekValue,
			String aDayOfMonthValue,
			String aWeekOfMonthValue,
			String aMonthOfYearValue,
			String aUntilValue,
			String aCalendarTypeValue,
			String aIsLeapMonthValue,
			String aFirstDayOfWeekValue
			) {
		RecurrenceElement ele = null;
		// Without a valid type nothing else is parsed and null is returned; this factory logs
		// nothing itself.
		RecurrenceTypeElement aType = RecurrenceTypeElement.createInstance(aTypeValue);
		if (aType!=null) {
			// The interval is clamped by type and may still be null here. Unlike the
			// eight-argument factory, neither a missing interval nor both occurrences and until
			// being set stops construction.
			RecurrenceIntervalElement aInterval = RecurrenceIntervalElement.createInstance(aType, aIntervalValue);
			RecurrenceOccurrencesElement aOccurrences = RecurrenceOccurrencesElement.createInstance(aOccurrencesValue);
			RecurrenceDayOfWeekElement aDayOfWeek = RecurrenceDayOfWeekElement.createInstance(aType, aDayOfWeekValue);
			RecurrenceDayOfMonthElement aDayOfMonth = RecurrenceDayOfMonthElement.createInstance(aType, aDayOfMonthValue);
			RecurrenceWeekOfMonthElement aWeekOfMonth = RecurrenceWeekOfMonthElement.createInstance(aType, aWeekOfMonthValue);
			RecurrenceMonthOfYearElement aMonthOfYear = RecurrenceMonthOfYearElement.createInstance(aType, aMonthOfYearValue);
			RecurrenceUntilElement aUntil = RecurrenceUntilElement.createInstance(aUntilValue);
			CalendarTypeElement aCalendarType = CalendarTypeElement.createInstance(aCalendarTypeValue);
			IsLeapMonthElement aIsLeapMonth = IsLeapMonthElement.createInstance(aIsLeapMonthValue);
			FirstDayOfWeekElement aFirstDayOfWeek = FirstDayOfWeekElement.createInstance(aFirstDayOfWeekValue);
			ele = new RecurrenceElement(aType, aOccurrences, aInterval, aDayOfWeek, aDayOfMonth, aWeekOfMonth, aMonthOfYear, aUntil, aCalendarType, aIsLeapMonth, aFirstDayOfWeek);
		}
		return ele;
	}
	public static RecurrenceElement createInstance(
			String aTypeValue,
			String aOccurrencesValue,
			String aIntervalValue,
			String aDayOfWeekValue,
			String aDayOfMonthValue,
			String aWeekOfMonthValue,
			String aMonthOfYearValue,
			String aUntilValue
			) {
		RecurrenceElement ele = null;
		RecurrenceTypeElement aType = RecurrenceTypeElement.createInstance(aTypeValue);
		// The interval is parsed before the type is checked. With a null type the typed interval
		// factory matches no branch, logs and returns null, so the required-check below covers
		// both cases.
		RecurrenceIntervalElement aInterval = RecurrenceIntervalElement.createInstance(aType, aIntervalValue);
		if (aType!=null && aInterval!=null) {
			RecurrenceOccurrencesElement aOccurrences = RecurrenceOccurrencesElement.createInstance(aOccurrencesValue);
			RecurrenceDayOfWeekElement aDayOfWeek = RecurrenceDayOfWeekElement.createInstance(aType, aDayOfWeekValue);
			RecurrenceDayOfMonthElement aDayOfMonth = RecurrenceDayOfMonthElement.createInstance(aType, aDayOfMonthValue);
			RecurrenceWeekOfMonthElement aWeekOfMonth = RecurrenceWeekOfMonthElement.createInstance(aType, aWeekOfMonthValue);
			RecurrenceMonthOfYearElement aMonthOfYear = RecurrenceMonthOfYearElement.createInstance(aType, aMonthOfYearValue);
			RecurrenceUntilElement aUntil = RecurrenceUntilElement.createInstance(aUntilValue);
			// Occurrences and until are mutually exclusive: when both parse, the conflict is
			// logged and null is returned. The three optional calendar parts are always null from
			// this factory.
			if (aOccurrences!=null && aUntil!=null)
				System.err.println(String.format("Exclusive: RecurrenceOccurrences[%s], RecurrenceUntil[%s]", aOccurrencesValue, aUntilValue));
			else
				ele = new RecurrenceElement(aType, aOccurrences, aInterval, aDayOfWeek, aDayOfMonth, aWeekOfMonth, aMonthOfYear, aUntil, null, null, null);
		}
		else
			System.err.println(String.format("Required: RecurrenceType[%s], RecurrenceInterval[%s]", aTypeValue, aIntervalValue));
		return ele;
	}
	public static RecurrenceElement createInstance(Element element) {
		RecurrenceTypeElement aType = null;
		RecurrenceOccurrencesElement aOccurrences = null;
		RecurrenceIntervalElement aInterval = null;
		RecurrenceDayOfWeekElement aDayOfWeek = null;
		RecurrenceDayOfMonthElement aDayOfMonth = null;
		RecurrenceWeekOfMonthElement aWeekOfMonth = null;
		RecurrenceMonthOfYearElement aMonthOfYear = null;
		RecurrenceUntilElement aUntil = null;
		CalendarTypeElement aCalendarType = null;
		IsLeapMonthElement aIsLeapMonth = null;
		FirstDayOfWeekElement aFirstDayOfWeek = null;

		Element child;
		String cTag;
		int childCount = element.getChildCount();
		// Each child is cast to Element, so a text child here throws ClassCastException. Tags are
		// matched by exact name, unknown tags are ignored, and a repeated tag keeps the last
		// value.
		for (int iter=0; iter<childCount; iter++) {
			child = (Element) element.getChild(iter);
			cTag = child.getName();
			if      (cTag.equals("Recurrence_Type"))		aType = RecurrenceTypeElement.createInstance(child);
			else if (cTag.equals("Recurrence_Occurrences"))aOccurrences = RecurrenceOccurrencesElement.createInstance(child);
			else if (cTag.equals("Recurrence_Interval"))	aInterval = RecurrenceIntervalElement.createInstance(child);
			else if (cTag.equals("Recurrence_DayOfWeek"))	aDayOfWeek = RecurrenceDayOfWeekElement.createInstance(child);
			else if (cTag.equals("Recurrence_DayOfMonth"))aDayOfMonth = RecurrenceDayOfMonthElement.createInstance(child);
			else if (cTag.equals("Recurrence_WeekOfMonth"))aWeekOfMonth = RecurrenceWeekOfMonthElement.createInstance(child);
			else if (cTag.equals("Recurrence_MonthOfYear"))aMonthOfYear = RecurrenceMonthOfYearElement.createInstance(child);
			else if (cTag.equals("Recurrence_Until"))		aUntil = RecurrenceUntilElement.createInstance(child);
			else if (cTag.equals("CalendarType"))		aCalendarType = CalendarTypeElement.createInstance(child);
			else if (cTag.equals("IsLeapMonth"))			aIsLeapMonth = IsLeapMonthElement.createInstance(child);
			else if (cTag.equals("FirstDayOfWeek"))		aFirstDayOfWeek = FirstDayOfWeekElement.createInstance(child);
		}
		// The per-child factories used above do no type checks, so an instance is always built,
		// even with no Recurrence_Type child or with parts that do not fit the type.
		return new RecurrenceElement(aType, aOccurrences, aInterval, aDayOfWeek, aDayOfMonth, aWeekOfMonth, aMonthOfYear, aUntil, aCalendarType, aIsLeapMonth, aFirstDayOfWeek);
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

}
