package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class BodyTruncatedElement extends BooleanElement
   implements TargetNamespace {
   public BodyTruncatedElement(boolean value) {
      super(value);
   }

   /**
    * Any nonzero integer means truncated, so "1" gives true and "0" gives false. Null yields null;
    * non-numeric text is logged and yields null.
    */
   public static BodyTruncatedElement createInstance(String value) {
      if ( value != null ) {
	 try {
	    boolean bodyTruncated = (Integer.parseInt(value) != 0) ? true : false;
	    return new BodyTruncatedElement(bodyTruncated);
	 } catch ( NumberFormatException ignore ) {
	    System.err.println("Invalid BodyTruncated: " + value);
	 }
      }
      return null;
   }

   public static BodyTruncatedElement createInstance(Element element) {
      // An element with no children becomes "", which fails to parse, so the result is null.
      return createInstance(element.getChildCount() ==  0 ? "" :
			    (String)element.getChild(0));
   }
   
   //	-----------------------------------------------------
   //	Concrete methods of the abstract parent class(es)
   //	-----------------------------------------------------
   
   //	From the parent class 'Element'.
   //
   // Return the tag name.
   public String tagName() {
      return "BodyTruncated";
   }
   
   //	From the Inteface class 'TargetNamespace'.
   //
   // Return the namespace this element belongs to.
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
}
