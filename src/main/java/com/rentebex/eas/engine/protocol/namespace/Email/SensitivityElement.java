/*
 * Maps numeric Sensitivity text to one of four shared constants, or to null when the text is
 * missing, unparsable or out of range.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class SensitivityElement extends EnumerationElement implements TargetNamespace {

  /**
   * createInstance returns only these instances, so two equal sensitivities are the same object.
   */
  public static final SensitivityElement NORMAL = new SensitivityElement(0, "Normal");
  public static final SensitivityElement PERSONAL = new SensitivityElement(1, "Personal");
  public static final SensitivityElement PRIVATE = new SensitivityElement(2, "Private");
  public static final SensitivityElement CONFIDENTIAL = new SensitivityElement(3, "Confidential");

  private SensitivityElement(int code, String description) {
    super(code, description);
  }

  public static SensitivityElement createInstance(String string) {
    if (string != null) {
      try {
        int code = Integer.parseInt(string);
        switch (code) {
        case 0x00: return NORMAL;
        case 0x01: return PERSONAL;
        case 0x02: return PRIVATE;
        case 0x03: return CONFIDENTIAL;
        }
      } catch (NumberFormatException nfe) {
      }
      // Both failed parsing and numbers outside 0 to 3 end here; for example, "7" matches no case
      // and is logged.
      System.err.println("Invalid Sensitivity: " + string);
    }
    // A null string returns null without logging.
    return null;
  }

  public static SensitivityElement createInstance(Element element) {
    String cdata = null;
    if (element.getChildCount() > 0) {
      cdata = (String)element.getChild(0);
    } else {
      // A childless element's empty string fails parsing, so it is logged and yields null.
      cdata = "";
    }
    return createInstance(cdata);
  }

  public Namespace targetNamespace() { return TARGET_NAMESPACE; }
  public String tagName() { return "Sensitivity"; }
}
