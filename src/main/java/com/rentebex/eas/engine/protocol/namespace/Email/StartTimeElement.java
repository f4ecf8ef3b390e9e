/*
 * Wraps StartTime text in a date-time element of the target namespace, passing the text on without
 * parsing it.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StartTimeElement extends DateTimeElement implements TargetNamespace {

  private StartTimeElement(String string) {
    super(string);
  }

  public static StartTimeElement createInstance(String string) {
    if (string == null) {
      return null;
    }
    // Any string other than null is accepted as it is and handed to the DateTimeElement
    // constructor.
    return new StartTimeElement(string);
  }

  public static StartTimeElement createInstance(Element element) {
    String cdata = null;
    if (element.getChildCount() > 0) {
      cdata = (String)element.getChild(0);
    } else {
      // A childless element therefore yields an instance that wraps "", not null.
      cdata = "";
    }
    return createInstance(cdata);
  }

  public Namespace targetNamespace() { return TARGET_NAMESPACE; }
  public String tagName() { return "StartTime"; }
}
