/*
 * Holds Subject text as a string element in the target namespace, built from the first child of a
 * kxml2 element.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.Eas;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class SubjectElement extends StringElement implements TargetNamespace {

  public SubjectElement(String string) {
    super(string);
  }

  public static SubjectElement createInstance(Element element) {
    String cdata = null;
    if (element.getChildCount() > 0) {
      cdata = (String)element.getChild(0);
    } else {
      cdata = "";
    }
    return new SubjectElement(cdata);
  }

  public Namespace targetNamespace() { return TARGET_NAMESPACE; }
  public String tagName() { return "Subject"; }

  /**
   * The subject text never appears here: with Eas.VERBOSE_LOG set, a fixed placeholder is
   * returned, otherwise null, and the superclass outline is not used.
   */
  public String outline() {
    return Eas.VERBOSE_LOG ? " ... (omitted) ... " : null;
  }
}
