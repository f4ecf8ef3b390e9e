/*
 * Wraps TimeZone text in a TimezoneElement of the target namespace, passing the string on without
 * parsing it.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TimezoneElement;

import org.kxml2.kdom.Element;

public final class TimeZoneElement extends TimezoneElement implements TargetNamespace {

  private TimeZoneElement(String string) {
    super(string);
  }

  public static TimeZoneElement createInstance(String string) {
    if (string == null) {
      return null;
    }
    // Any string other than null is accepted here, and null input is the only case that returns
    // null.
    return new TimeZoneElement(string);
  }

  public static TimeZoneElement createInstance(Element element) {
    String cdata = null;
    if (element.getChildCount() > 0) {
      cdata = (String)element.getChild(0);
    } else {
      // A childless element therefore still produces an instance, one that wraps an empty string.
      cdata = "";
    }
    return createInstance(cdata);
  }

  public Namespace targetNamespace() { return TARGET_NAMESPACE; }
  public String tagName() { return "TimeZone"; }
}
