/*
 * Models a recurrence rule as a container of eight optional child elements: type, interval,
 * occurrence count, end date, day of week, day of month, week of month and month of year. It can
 * be built from ready-made child elements, from raw strings that each child class parses, or from
 * a parsed KDOM node whose children are matched by tag name. Every path ends in the first
 * constructor, which stores each child in a public final field and registers it with the
 * container.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceElement extends ContainerElement implements TargetNamespace {
    public final static String ELEMENT_TAG = "Recurrence";

    /**
     * Each of these fields may be null. createInstance(Element) leaves a field null when its tag
     * is absent, and several child factories return null for null or unparsable text.
     */
    public final TypeElement mType;
    public final IntervalElement mInterval;
    public final OccurrencesElement mOccurrences;
    public final UntilElement mUntil;
    public final DayOfWeekElement mDayOfWeek;
    public final DayOfMonthElement mDayOfMonth;
    public final WeekOfMonthElement mWeekOfMonth;
    public final MonthOfYearElement mMonthOfYear;

    public RecurrenceElement(
            final TypeElement type,
            final OccurrencesElement  occurrences,
            final IntervalElement interval,
            final DayOfWeekElement dayOfWeek,
            final DayOfMonthElement dayOfMonth,
            final WeekOfMonthElement weekOfMonth,
            final MonthOfYearElement monthOfYear,
            final UntilElement until) {
        // Children are registered in this fixed order: type, interval, occurrences, until, then
        // the day, week and month fields. This differs from the parameter order, where occurrences
        // comes before interval, so keep the two orders apart when changing either.
        mType = type;
        addChild(mType);

        mInterval = interval;
        addChild(mInterval);

        mOccurrences = occurrences;
        addChild (mOccurrences);

        mUntil = until;
        addChild(mUntil);

        mDayOfWeek = dayOfWeek;
        addChild(mDayOfWeek);

        mDayOfMonth = dayOfMonth;
        addChild(mDayOfMonth);

        mWeekOfMonth = weekOfMonth;
        addChild(mWeekOfMonth);

        mMonthOfYear = monthOfYear;
        addChild(mMonthOfYear);
    }

    public RecurrenceElement(
            final String type,
            final String occurrences,
            final String interval,
            final String dayOfWeek,
            final String dayOfMonth,
            final String weekOfMonth,
            final String monthOfYear,
            final String until) {
        // Each string goes to its child class's factory. OccurrencesElement.createInstance, for
        // example, yields null for null or for a non-integer such as "x", while until is always
        // wrapped in a new UntilElement whatever its string.
        this(
                TypeElement.getInstance(type),
                OccurrencesElement.createInstance(occurrences),
                IntervalElement.createInstance(interval),
                DayOfWeekElement.getInstance(dayOfWeek),
                DayOfMonthElement.createInstance(dayOfMonth),
                WeekOfMonthElement.createInstance(weekOfMonth),
                MonthOfYearElement.createInstance(monthOfYear),
                new UntilElement(until));
    }

    public static RecurrenceElement createInstance(Element e) {
        TypeElement type = null;
        OccurrencesElement occurrencesI = null;
        IntervalElement interval = null;
        DayOfWeekElement dayOfWeek = null;
        DayOfMonthElement dayOfMonth = null;
        WeekOfMonthElement weekOfMonth = null;
        MonthOfYearElement monthOfYear = null;
        UntilElement until = null;
        // Children are matched by exact tag name and unrecognised tags are skipped. If a tag
        // repeats, the later child overwrites the value taken from the earlier one.
        for (int i = 0, j = e.getChildCount(); i < j; i++) {
            Element child = (Element)e.getChild(i);
            String child_tag = child.getName();
            if ( child_tag.equals("Recurrence_Type") ) {
                type = TypeElement.createInstance(child);
            } else if ( child_tag.equals("Recurrence_Occurrences") ) {
                occurrencesI = OccurrencesElement.createInstance(child);
            }  else if ( child_tag.equals("Recurrence_Interval") ) {
                interval = IntervalElement.createInstance(child);
            }  else if ( child_tag.equals("Recurrence_DayOfWeek") ) {
                dayOfWeek = DayOfWeekElement.createInstance(child);
            } else if ( child_tag.equals("Recurrence_DayOfMonth") ) {
                dayOfMonth = DayOfMonthElement.createInstance(child);
            } else if ( child_tag.equals("Recurrence_WeekOfMonth") ) {
                weekOfMonth= WeekOfMonthElement.createInstance(child);
            } else if ( child_tag.equals("Recurrence_MonthOfYear") ) {
                monthOfYear = MonthOfYearElement.createInstance(child);
            } else if ( child_tag.equals("Recurrence_Until") ) {
                until = UntilElement.createInstance(child);
            }
        }
        // The arguments follow the first constructor's parameter order, with occurrences before
        // interval.
        return new RecurrenceElement(
                type,
                occurrencesI,
                interval,
                dayOfWeek,
                dayOfMonth,
                weekOfMonth,
                monthOfYear,
                until);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
