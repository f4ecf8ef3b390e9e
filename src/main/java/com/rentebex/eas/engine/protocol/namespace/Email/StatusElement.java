/*
 * Maps numeric FlagStatus text to a status enumeration element, reusing shared constants for codes
 * 0 to 2.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StatusElement extends EnumerationElement implements TargetNamespace {

  public static final StatusElement CLEARED = new StatusElement(0, "Flag cleared.");
  public static final StatusElement COMPLETE = new StatusElement(1, "Complete.");
  public static final StatusElement ACTIVE = new StatusElement(2, "Active.");    

  private StatusElement(int code, String description) {
    super(code, description);
  }

  public static StatusElement createInstance(String string) {
    if (string == null) {
      return null;
    }
    try {
      int code = Integer.parseInt(string);
      switch (code) {
        case 0: return CLEARED;
        case 1: return COMPLETE;
        case 2: return ACTIVE;
        // Other integers still succeed but get a fresh instance on each call, so "4" gives a new
        // StatusElement(4, "Unknown status") that is not the same object as any constant.
        default: return new StatusElement(code, "Unknown status");
      }
    } catch (NumberFormatException nfe) {
      // Only non-numeric text reaches this point, including the empty string from a childless
      // element, and it is logged before null is returned.
      System.err.println("Invalid value: " + string);
      return null;
    }
  }

  public static StatusElement createInstance(Element element) {
    String cdata = null;
    if (element.getChildCount() > 0) {
      cdata = (String)element.getChild(0);
    } else {
      cdata = "";
    }
    return createInstance(cdata);
  }

  public Namespace targetNamespace() { return TARGET_NAMESPACE; }
  /**
   * The reported tag name is FlagStatus, not Status.
   */
  public String tagName() { return "FlagStatus"; }
}
