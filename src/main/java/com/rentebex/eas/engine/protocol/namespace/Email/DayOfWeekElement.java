package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * A value that is interpreted as a field of bits with the following values:
 * 0 Invalid
 * 1 Sunday
 * 2 Monday
 * 4 Tuesday
 * 8 Wednesday
 * 16 Thursday
 * 32 Friday
 * 64 Saturday
 * 
 */
public final class DayOfWeekElement extends EnumerationElement
	implements TargetNamespace {

    // constants
    public static final DayOfWeekElement SUNDAY = 
        new DayOfWeekElement(1, "Sunday");
    public static final DayOfWeekElement MONDAY = 
        new DayOfWeekElement(2, "Monday");
    public static final DayOfWeekElement TUESDAY = 
        new DayOfWeekElement(4, "Tuesday");
    public static final DayOfWeekElement WEDNESDAY = 
        new DayOfWeekElement(8, "Wednesday");
    public static final DayOfWeekElement THURSDAY = 
        new DayOfWeekElement(16, "Thursday");
    public static final DayOfWeekElement FRIDAY = 
        new DayOfWeekElement(32, "Friday");
    public static final DayOfWeekElement SATURDAY = 
        new DayOfWeekElement(64, "Saturday");
 
    /**
     * The order here fixes the order of names in a combined description, always Sunday first and
     * Saturday last.
     */
    private static final DayOfWeekElement[] WEEKDAYS = {
    	SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
    };

    // constructor
    private DayOfWeekElement(int enumValue, String enumString) {
        super(enumValue, enumString);
    }

    // methods
    
    /**
     * Create DayOfWeekElement object from enumerated integer value
     */
    private static DayOfWeekElement getInstance(int enumValue) {
        DayOfWeekElement	day;
        
        // Zero, negative values and values with no day bit are logged and give null. Zero is the
        // invalid value in the bit table above.
        if (enumValue > 0 && (enumValue & 127) != 0) {
            StringBuffer	buffer = new StringBuffer();
            
            for (DayOfWeekElement workday: WEEKDAYS) {
            	if ((workday.enumValue() & enumValue) != 0) {
            	    buffer.append(workday.description() + ", ");
            	}
            }

            // Each call builds a new object, so compare results by value, never with == against
            // SUNDAY and the others. For example, 34 (2 + 32) gives the description "Monday,
            // Friday".
            day = new DayOfWeekElement(
                enumValue,
                buffer.substring(0, buffer.length() - 2)  /* -2 to remove last ", " */
            );
        } else {
            System.err.println("Invalid RecurrenceDayOfWeek: " + enumValue);
            day = null;
        }
        return day;
    }

    /**
     * Create DayOfWeekElement object from numeric string
     */
    public static DayOfWeekElement getInstance(String enumString) {
        DayOfWeekElement	day;
        
        try {
            // Non-numeric text, including the empty string, is logged here and gives null.
            day = getInstance(Integer.parseInt(enumString));
        } catch (NumberFormatException e) {
            System.err.println("Unknown DayOfWeek: " + enumString);
            day = null;
        }
        return day;
    }
    
    /**
     * Create DayOfWeekElement object from XML DOM entry
     */
    public static DayOfWeekElement createInstance(Element element) {
    	// An element with no children passes "", which fails to parse and yields null.
    	return getInstance(
            (element.getChildCount() > 0) ? (String)element.getChild(0) : ""
        );
    }
    
    // interface methods

	@Override
    public Namespace targetNamespace() {
	    return TARGET_NAMESPACE;
    }

	@Override
    public String tagName() {
	    return "Recurrence_DayOfWeek";
    }

}
