package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Content class held as text.
 */
public final class ContentClassElement extends StringElement
   implements TargetNamespace {
   public ContentClassElement(String value) {
      super(value);
   }

   public static ContentClassElement createInstance(Element element) {
      // An element with no children gives "" rather than null, so an instance is always returned.
      return new ContentClassElement(element.getChildCount() == 0 ? "" :
				     (String)element.getChild(0));
   }
   
   //	-----------------------------------------------------
   //	Concrete methods of the abstract parent class(es)
   //	-----------------------------------------------------
   
   //	From the parent class 'Element'.
   //
   // Return the tag name.
   public String tagName() {
      return "ContentClass";
   }
   
   //	From the Inteface class 'TargetNamespace'.
   //
   // Return the namespace this element belongs to.
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
}
