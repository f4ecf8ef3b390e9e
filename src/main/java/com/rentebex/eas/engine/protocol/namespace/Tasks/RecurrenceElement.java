/*
 * Builds the container for a task's recurrence rule from eleven optional parts, each made by its
 * own class's factory. One factory takes raw strings: it requires a type and an interval, and it
 * rejects a rule that has both an occurrence count and an end date. The other factory walks a
 * parsed element's children and matches them by tag name. Both end in the private constructor,
 * which stores each part in a public final field and adds it as a child in a fixed order.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceElement extends ContainerElement implements TargetNamespace {

	public final static String ELEMENT_TAG = "Recurrence";
	
	public final RecurrenceRegenerateElement mRegenerate;
	public final RecurrenceDeadOccurElement mDeadOccur;
	public final RecurrenceTypeElement mType;
	public final RecurrenceStartElement mStart;
	public final RecurrenceUntilElement mUntil;
	public final RecurrenceOccurrencesElement mOccurrences;
	public final RecurrenceIntervalElement mInterval;
	public final RecurrenceDayOfWeekElement mDayOfWeek;
	public final RecurrenceDayOfMonthElement mDayOfMonth;
	public final RecurrenceWeekOfMonthElement mWeekOfMonth;
	public final RecurrenceMonthOfYearElement mMonthOfYear;
	
	/**
	 * The parameter order differs from both the field order and the child order below. Callers
	 * must pass arguments by this signature.
	 */
	private RecurrenceElement(
		RecurrenceTypeElement type,
		RecurrenceOccurrencesElement occurrences,
		RecurrenceIntervalElement interval,
		RecurrenceDayOfWeekElement dayOfWeek,
		RecurrenceDayOfMonthElement dayOfMonth,
		RecurrenceWeekOfMonthElement weekOfMonth,
		RecurrenceMonthOfYearElement monthOfYear,
		RecurrenceStartElement start,
		RecurrenceUntilElement until,
		RecurrenceDeadOccurElement deadOccur,
		RecurrenceRegenerateElement regenerate) {

		// Children are added in this sequence, starting with regenerate and deadOccur, whatever
		// the parameter order. Moving these lines changes the child order. Null parts are handed
		// to addChild as they are.
		mRegenerate = regenerate; addChild(regenerate);
		mDeadOccur = deadOccur; addChild(deadOccur);
		mType = type; addChild(type);
		mStart = start; addChild(start);
		mUntil = until; addChild(until);
		mOccurrences = occurrences; addChild(occurrences);
		mInterval = interval; addChild(interval);
		mDayOfWeek = dayOfWeek; addChild(dayOfWeek);
		mDayOfMonth = dayOfMonth; addChild(dayOfMonth);
		mWeekOfMonth = weekOfMonth; addChild(weekOfMonth );
		mMonthOfYear = monthOfYear; addChild(monthOfYear);
	}
	
	/**
	 * Each argument is raw text, and null means absent. Returns null, after printing a message,
	 * when type or interval is missing or unparsable, or when both occurrences and until are
	 * present.
	 */
	public static RecurrenceElement createInstance (
		String type_, 
		String occurrences_, 
		String interval_, 
		String dayOfWeek_, 
		String dayOfMonth_, 
		String weekOfMonth_, 
		String monthOfYear_, 
		String start_, 
		String until_, 
		String deadOccur_, 
		String regenerate_) {

		RecurrenceTypeElement type = RecurrenceTypeElement.createInstance(type_);
		RecurrenceIntervalElement interval = RecurrenceIntervalElement.createInstance(interval_);

		// A type code such as "4" makes type null here, so the whole rule is rejected even if the
		// interval is valid.
		if ((type == null) || (interval == null)) {
			System.err.println(
				String.format("Required: RecurrenceType[%s], RecurrenceInterval[%s]", type_, interval_));
			return null;
		}

		// Optional parts that fail to parse come back null and are simply left out. Their own
		// factories print the error.
		RecurrenceOccurrencesElement occurrences = RecurrenceOccurrencesElement.createInstance(occurrences_);
		RecurrenceDayOfWeekElement dayOfWeek = RecurrenceDayOfWeekElement.createInstance(dayOfWeek_);
		RecurrenceDayOfMonthElement dayOfMonth = RecurrenceDayOfMonthElement.createInstance(dayOfMonth_);
		RecurrenceWeekOfMonthElement weekOfMonth = RecurrenceWeekOfMonthElement.createInstance(weekOfMonth_);
		RecurrenceMonthOfYearElement monthOfYear = RecurrenceMonthOfYearElement.createInstance(monthOfYear_);
		RecurrenceStartElement start = RecurrenceStartElement.createInstance(start_);
		RecurrenceUntilElement until = RecurrenceUntilElement.createInstance(until_);
		RecurrenceDeadOccurElement deadOccur = RecurrenceDeadOccurElement.createInstance(deadOccur_);
		RecurrenceRegenerateElement regenerate = RecurrenceRegenerateElement.createInstance(regenerate_);

		// Occurrences and Until must not both be given
		if ((occurrences != null) && (until != null)) {
			System.err.println(
				String.format("Exclusive: RecurrenceOccurrences[%s], RecurrenceUntil[%s]", occurrences_, until_));
			return null;
		}

		return new RecurrenceElement(type, occurrences, interval, dayOfWeek, dayOfMonth, weekOfMonth,
									 monthOfYear, start, until, deadOccur, regenerate);
	}
	
	/**
	 * Starts every part as null and fills in only those whose tag appears among the element's
	 * children.
	 */
	public static RecurrenceElement createInstance(Element element) {

		RecurrenceTypeElement type = null;
		RecurrenceOccurrencesElement occurrences = null;
		RecurrenceIntervalElement interval = null;
		RecurrenceDayOfWeekElement dayOfWeek = null;
		RecurrenceDayOfMonthElement dayOfMonth = null;
		RecurrenceWeekOfMonthElement weekOfMonth = null;
		RecurrenceMonthOfYearElement monthOfYear = null;
		RecurrenceStartElement start = null;
		RecurrenceUntilElement until = null;
		RecurrenceDeadOccurElement deadOccur = null;
		RecurrenceRegenerateElement regenerate = null;
		
		int j = element.getChildCount();
		for (int i = 0; i < j; i++) {
			// Every child is cast to Element, so the element must hold only element children, with
			// no text nodes between them.
			Element child = (Element) element.getChild(i);
			String child_tag = child.getName();
			// Tags not listed here are ignored. If a tag repeats, the last occurrence wins.
			if (child_tag.equals(RecurrenceTypeElement.ELEMENT_TAG)) {
				type = RecurrenceTypeElement.createInstance(child);
			} else if (child_tag.equals(RecurrenceOccurrencesElement.ELEMENT_TAG)) {
				occurrences = RecurrenceOccurrencesElement.createInstance(child);
			} else if (child_tag.equals(RecurrenceIntervalElement.ELEMENT_TAG)) {
				interval = RecurrenceIntervalElement.createInstance(child);
			} else if (child_tag.equals(RecurrenceDayOfWeekElement.ELEMENT_TAG)) {
				dayOfWeek = RecurrenceDayOfWeekElement.createInstance(child);
			} else if (child_tag.equals("RecurrenceDayOfMonth")) {
				dayOfMonth = RecurrenceDayOfMonthElement.createInstance(child);
			} else if (child_tag.equals(RecurrenceWeekOfMonthElement.ELEMENT_TAG)) {
				weekOfMonth = RecurrenceWeekOfMonthElement.createInstance(child);
			} else if (child_tag.equals(RecurrenceMonthOfYearElement.ELEMENT_TAG)) {
				monthOfYear = RecurrenceMonthOfYearElement.createInstance(child);
			} else if (child_tag.equals(RecurrenceStartElement.ELEMENT_TAG)) {
				start = RecurrenceStartElement.createInstance(child);
			} else if (child_tag.equals(RecurrenceUntilElement.ELEMENT_TAG)) {
				until = RecurrenceUntilElement.createInstance(child);
			} else if (child_tag.equals(RecurrenceDeadOccurElement.ELEMENT_TAG)) {
				deadOccur = RecurrenceDeadOccurElement.createInstance(child);
			} else if (child_tag.equals(RecurrenceRegenerateElement.ELEMENT_TAG)) {
				regenerate = RecurrenceRegenerateElement.createInstance(child);
			}
		}
		// No required-field or Occurrences/Until check is made on this path. Parts absent from the
		// element reach the constructor as null.
		return new RecurrenceElement(type, occurrences, interval, dayOfWeek, dayOfMonth, weekOfMonth,
									 monthOfYear, start, until, deadOccur, regenerate);
	}
	
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
