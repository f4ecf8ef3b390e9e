/*
 * Maps numeric Recurrence_Type text to one of six shared recurrence constants, returning null for
 * unparsable text or unknown codes. Element text flows through createInstance to
 * getInstance(String), which parses it, and then to the private getInstance(int), which picks the
 * constant.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

// Recurrence_Type values:
//
//   0: Recurs daily.
//   1: Recurs weekly.
//   2: Recurs monthly.
//   3: Recurs monthly on the nth day.
//   5: Recurs yearly.
//   6: Recurs yearly on the nth day.

public final class TypeElement extends EnumerationElement implements TargetNamespace {

  /**
   * Code 4 has no constant, so it falls to the default case and comes back as null.
   */
  public static final TypeElement RECUR_DAILY = new TypeElement(0, "Recurs daily");
  public static final TypeElement RECUR_WEEKLY = new TypeElement(1, "Recurs weekly");
  public static final TypeElement RECUR_MONTHLY = new TypeElement(2, "Recurs monthly");
  public static final TypeElement RECUR_MONTHLY_ON_NTH_DAY = new TypeElement(3, "Recurs monthly on the nth day");
  public static final TypeElement RECUR_YEARLY = new TypeElement(5, "Recurs yearly");
  public static final TypeElement RECUR_YEARLY_ON_NTH_DAY = new TypeElement(6, "Recurs yearly on the nth day");

  private TypeElement(int code, String description) {
    super(code, description);
  }

  /**
   * Each unknown code is logged here before null is returned.
   */
  private static TypeElement getInstance(int code) {
    switch (code) {
      case 0: return RECUR_DAILY;
      case 1: return RECUR_WEEKLY;
      case 2: return RECUR_MONTHLY;
      case 3: return RECUR_MONTHLY_ON_NTH_DAY;
      case 5: return RECUR_YEARLY;
      case 6: return RECUR_YEARLY_ON_NTH_DAY;
      default:
        // Invalid value
        System.err.println("Unknown Type: " + code);
        return null;
    }
  }

  /**
   * A parsing failure, including null or "", is logged with the raw text and gives null; for
   * example, "5" yields RECUR_YEARLY, while "4" parses but is logged by the int overload.
   */
  public static TypeElement getInstance(String string) {
    TypeElement ret = null;
    try {
      int code = Integer.parseInt(string);
      ret = getInstance(code);
    }
    catch (NumberFormatException nfe) {
      System.err.println("Unknown Type: " + string);
    }
    return ret;
  }

  public static TypeElement createInstance(Element element) {
    String cdata = null;
    if (element.getChildCount() > 0) {
      cdata = (String)element.getChild(0);
    } else {
      // A childless element's empty string fails parsing and ends as null.
      cdata = "";
    }
    return getInstance(cdata);
  }

  public Namespace targetNamespace() { return TARGET_NAMESPACE; }
  public String tagName() { return "Recurrence_Type"; }
}
