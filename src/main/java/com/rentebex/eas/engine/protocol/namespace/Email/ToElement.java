/*
 * Holds a To value as a string element in the target namespace, built from a string or from a
 * kxml2 element.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ToElement extends StringElement implements TargetNamespace {

  public ToElement(String string) {
    super(string);
  }

  public static ToElement createInstance(Element element) {
    String cdata = null;
    if (element.getChildCount() > 0) {
      cdata = (String)element.getChild(0);
    } else {
      // A childless element gives an empty string rather than null.
      cdata = "";
    }
    return new ToElement(cdata);
  }

  public Namespace targetNamespace() { return TARGET_NAMESPACE; }
  public String tagName() { return "To"; }
}
