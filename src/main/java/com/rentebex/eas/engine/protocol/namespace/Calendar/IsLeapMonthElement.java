/*
 * Wraps the calendar IsLeapMonth flag as an integer element rather than a boolean one, keeping the
 * number as parsed. It is built from text or from a kXML element whose first child is that text,
 * and it is serialized only for protocol versions from EAS_14_0 on. Null from a creator means the
 * text was absent or not a number.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 *  The IsLeapMonth element specifies whether the month recognized by the client is a leap month according to the
 *      selected calendar.
 *
 *  0 False (Not a leap month).
 *  1 Leap month.
 */
public final class IsLeapMonthElement extends com.rentebex.eas.engine.protocol.namespace.IntegerElement
                                      implements TargetNamespace {
    /********************************************************************************************
     *  Constant(s)
     *******************************************************************************************/
    public static final String ELEMENT_TAG = "IsLeapMonth";

    /********************************************************************************************
     *  Constructor(s)
     *******************************************************************************************/
    public IsLeapMonthElement(int nLeap) {
        // Any int is accepted; 0 and 1 are not enforced here, so a value such as 2 is stored
        // unchanged.
        super(nLeap);
    }   //  IsLeapMonthElement()

    /********************************************************************************************
     *  Creator(s)
     *******************************************************************************************/
    public static IsLeapMonthElement createInstance(String sValue) {
        // Remains null unless the string parses, giving one failure result for null and malformed
        // input.
        IsLeapMonthElement isLeapMonth = null;

        if (sValue != null) {
            try {
                // For example "1" gives 1 and "0" gives 0. A non-numeric string such as "yes" or
                // an empty string throws and is caught below.
                isLeapMonth = new IsLeapMonthElement(Integer.parseInt(sValue));
            } catch (NumberFormatException e) {
                // Only logged to standard error; the caller just receives null.
                System.err.println("Invalid value: " + sValue);
            }
        }

        return isLeapMonth;
    }   //  createInstance()

    /**
     * @param element  Example: <IsLeapMonth>0</IsLeapMonth>
     * @return A IsLeapMonthElement
     */
    public static IsLeapMonthElement createInstance(Element element) {
        // An element without children yields "", which cannot be parsed and so makes the result
        // null. A non-text first child would fail the String cast.
        String sValue = element.getChildCount() > 0 ? (String) element.getChild(0) : "";

        return createInstance(sValue);
    }   //  createInstance()

    /********************************************************************************************
     *  Implementor of BaseElement Interface
     *******************************************************************************************/
    @Override
    public StringBuffer makeupRequestXML(StringBuffer sb, Namespace parentNamespace,
            Namespace[] supportedNamespaces, com.rentebex.eas.engine.protocol.EASVersion protocolVersion, BaseElement parent) {
        // The threshold here is EAS_14_0, one step lower than the EAS_14_1 used by the sibling
        // FirstDayOfWeek element. Below it the buffer is returned untouched and the element is
        // silently left out of the request.
        return (protocolVersion.compareTo(com.rentebex.eas.engine.protocol.EASVersion.EAS_14_0) >= 0) ?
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
