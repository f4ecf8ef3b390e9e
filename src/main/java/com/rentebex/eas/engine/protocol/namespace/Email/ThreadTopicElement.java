/*
 * Holds ThreadTopic text as a string element in the target namespace, built from the first child
 * of a kxml2 element.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.Eas;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ThreadTopicElement extends StringElement implements TargetNamespace {

  public ThreadTopicElement(String string) {
    super(string);
  }

  public static ThreadTopicElement createInstance(Element element) {
    String cdata = null;
    if (element.getChildCount() > 0) {
      cdata = (String)element.getChild(0);
    } else {
      // A childless element gives an empty string, not null.
      cdata = "";
    }
    return new ThreadTopicElement(cdata);
  }

  public Namespace targetNamespace() { return TARGET_NAMESPACE; }
  public String tagName() { return "ThreadTopic"; }

  /**
   * With Eas.VERBOSE_LOG set, a fixed placeholder replaces the topic; otherwise the superclass
   * outline is returned unchanged.
   */
  public String outline() {
    return Eas.VERBOSE_LOG ? " ... (omitted) ... " : super.outline();
  }
}
