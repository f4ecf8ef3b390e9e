/*
 * Turns the numeric text of a ResponseRequested element into a boolean element, returning null for
 * missing or unparsable input.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ResponseRequestedElement extends BooleanElement implements TargetNamespace {

  private ResponseRequestedElement(boolean requested) {
    super(requested);
  }

  public static ResponseRequestedElement createInstance(String string) {
    if (string == null) {
      return  null;
    }
    try {
      // Any integer other than zero counts as requested, so "1" or "2" gives true and "0" gives
      // false.
      return new ResponseRequestedElement(Integer.parseInt(string) != 0);
    } catch (NumberFormatException nfe) {
      System.err.println("Invalid ResponseRequested: " + string);
      return null;
    }
  }

  public static ResponseRequestedElement createInstance(Element element) {
    String cdata = null;
    if (element.getChildCount() > 0) {
      cdata = (String)element.getChild(0);
    } else {
      // A childless element yields "", which Integer.parseInt rejects, so it is logged and null is
      // returned.
      cdata = "";
    }
    return createInstance(cdata);
  }

  public Namespace targetNamespace() { return TARGET_NAMESPACE; }
  public String tagName() { return "ResponseRequested"; }
}
