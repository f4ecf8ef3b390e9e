/*
 * Holds a ReplyTo value as a string element in the target namespace, built from a string or from a
 * kxml2 element.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ReplyToElement extends StringElement implements TargetNamespace {

  public ReplyToElement(String string) {
    super(string);
  }

  public static ReplyToElement createInstance(Element element) {
    String cdata = null;
    // Only the first child is read as text, and a childless element gives an empty string rather
    // than null.
    if (element.getChildCount() > 0) {
      cdata = (String)element.getChild(0);
    } else {
      cdata = "";
    }
    return new ReplyToElement(cdata);
  }

  public Namespace targetNamespace() { return TARGET_NAMESPACE; }
  public String tagName() { return "ReplyTo"; }
}
