/*
 * Wraps the calendar FirstDayOfWeek value as an integer element. It is built either from text or
 * from a parsed kXML element whose first child holds that text, and it writes itself into a
 * request only for protocol versions from EAS_14_1 on. The element creator hands its text to the
 * string creator, which returns null when the text is missing or not a number, so callers must
 * check for null.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 *  The FirstDayOfWeek element identifies the first day of a work week according to the individual's locale and
 *      language.
 *
 *     Value       Description
 *     0 SUNDAY    Sunday
 *     1 MONDAY    Monday
 *     2 TUESDAY   Tuesday
 *     3 WEDNESDAY Wednesday
 *     4 THURSDAY  Thursday
 *     5 FRIDAY    Friday
 *     6 SATURDAY  Saturday
 */

public final class FirstDayOfWeekElement extends com.rentebex.eas.engine.protocol.namespace.IntegerElement
                                         implements TargetNamespace {
    /********************************************************************************************
     *  Constant(s)
     *******************************************************************************************/
    public static final String ELEMENT_TAG = "FirstDayOfWeek";

    /********************************************************************************************
     *  Constructor(s)
     *******************************************************************************************/
    public FirstDayOfWeekElement(int nDay) {
        // The day number goes to the integer superclass exactly as given; this class applies no
        // range to it.
        super(nDay);
    }   //  FirstDayOfWeekElement()

    /********************************************************************************************
     *  Creator(s)
     *******************************************************************************************/
    public static FirstDayOfWeekElement createInstance(String sDay) {
        // Stays null unless parsing succeeds, so null is the one result for both null input and
        // non-numeric text.
        FirstDayOfWeekElement firstDayOfWeek = null;

        if (sDay != null) {
            try {
                // For example "1" parses to 1 and becomes the element's value, while "Mon" or ""
                // throws NumberFormatException and leaves the result null.
                firstDayOfWeek = new FirstDayOfWeekElement(Integer.parseInt(sDay));
            } catch (NumberFormatException e) {
                // The problem is only printed to standard error; nothing is thrown to the caller.
                System.err.println("Invalid value: " + sDay);
            }
        }

        return firstDayOfWeek;
    }   //  createInstance()

    /**
     * @param element  Example: <FirstDayOfWeek>0</FirstDayOfWeek>
     * @return A FirstDayOfWeekElement
     */
    public static FirstDayOfWeekElement createInstance(Element element) {
        // With no children the empty string is passed on, which fails to parse and so yields null.
        // The first child is cast to String, so it must be text rather than a nested element.
        String sDay = element.getChildCount() > 0 ? (String)element.getChild(0) : "";

        return createInstance(sDay);
    }   //  createInstance()

    /********************************************************************************************
     *  Implementor of BaseElement Interface
     *******************************************************************************************/
    @Override
    public StringBuffer makeupRequestXML(StringBuffer sb, Namespace parentNamespace,
            Namespace[] supportedNamespaces, com.rentebex.eas.engine.protocol.EASVersion protocolVersion, BaseElement parent) {
        // Before EAS_14_1 nothing is appended and the buffer comes back unchanged, so the same
        // element can sit in a request built for any version; from EAS_14_1 on the inherited
        // integer serializer writes it.
        return (protocolVersion.compareTo(com.rentebex.eas.engine.protocol.EASVersion.EAS_14_1) >= 0) ?
                super.makeupRequestXML(sb, parentNamespace, supportedNamespaces, protocolVersion, parent) : sb;
    }   //  makeupRequestXML()

    /********************************************************************************************
     *  Implementor(s) of TargetNamespace Interface
     *******************************************************************************************/
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }   //  targetNamespace()

    public String tagName() {
        return ELEMENT_TAG;
    }   //  tagName()
}
