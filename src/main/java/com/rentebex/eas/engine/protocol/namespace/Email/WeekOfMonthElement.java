/*
 * Parses Recurrence_WeekOfMonth text into an integer element of the target namespace, or returns
 * null when the text is missing or not a number.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

// Week (row) of the month in which a recurring event occurs.

public final class WeekOfMonthElement extends IntegerElement implements TargetNamespace {

  public WeekOfMonthElement(int value) {
    super(value);
  }

  /**
   * This method is package-private, and null input returns null without logging. Any parsable
   * integer is kept without a range check, so "0", "9" and "-1" all give an element.
   */
  static WeekOfMonthElement createInstance(String string) {
    if (string != null) {
      try {
        return new WeekOfMonthElement(Integer.parseInt(string));
      }
      catch (NumberFormatException nfe) {
        System.err.println("Invalid Recurrence_WeekOfMonth: " + string);
      }
    }
    return null;
  }

  public static WeekOfMonthElement createInstance(Element element) {
    String cdata = null;
    if (element.getChildCount() > 0) {
      cdata = (String)element.getChild(0);
    } else {
      // This empty string fails parsing, so a childless element is logged and yields null.
      cdata = "";
    }
    return createInstance(cdata);
  }

  public Namespace targetNamespace() { return TARGET_NAMESPACE; }
  public String tagName() { return "Recurrence_WeekOfMonth"; }
}
