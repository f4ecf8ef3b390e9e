package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * CC recipients held as one string, under the upper-case tag "CC".
 */
public final class CcElement extends StringElement
   implements TargetNamespace {
   public CcElement(String value) {
      super(value);
   }

   public static CcElement createInstance(Element element) {
      // An element with no children gives "" rather than null, so an instance always exists.
      return new CcElement(element.getChildCount() == 0 ? "" :
			   (String)element.getChild(0));
   }
   
   //	-----------------------------------------------------
   //	Concrete methods of the abstract parent class(es)
   //	-----------------------------------------------------
   
   //	From the parent class 'Element'.
   //
   // Return the tag name.
   public String tagName() {
      return "CC";
   }
   
   //	From the Inteface class 'TargetNamespace'.
   //
   // Return the namespace this element belongs to.
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
}
