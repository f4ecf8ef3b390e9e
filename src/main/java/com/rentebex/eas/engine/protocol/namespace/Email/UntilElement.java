/*
 * Wraps Recurrence_Until text in a FileTimeElement of the target namespace and does no checks on
 * the string here.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.FileTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

// Date at which a series of recurring events stops.

public final class UntilElement extends FileTimeElement implements TargetNamespace {

  public UntilElement(String string) {
    super(string);
  }

  public static UntilElement createInstance(Element element) {
    String cdata = null;
    if (element.getChildCount() > 0) {
      cdata = (String)element.getChild(0);
    } else {
      // A childless element still produces an instance that wraps an empty string, because this
      // factory always constructs a new element.
      cdata = "";
    }
    return new UntilElement(cdata);
  }

  public Namespace targetNamespace() { return TARGET_NAMESPACE; }
  public String tagName() { return "Recurrence_Until"; }
}
