package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Body size held as an int.
 */
public final class BodySizeElement extends IntegerElement implements TargetNamespace {
   public BodySizeElement(int size) { super(size); }

   /**
    * Reached only through the Element overload. Null yields null; unparseable text, including ""
    * from an empty element, is logged and yields null.
    */
   private static BodySizeElement createInstance(String value) {
      if ( value != null ) {
	 try {
	    int bodySize = Integer.parseInt(value);
	    return new BodySizeElement(bodySize);
	 } catch ( NumberFormatException ignore ) {
	    System.err.println("Invalid BodySize: " + value);
	 }
      }
      return null;
   }

   public static BodySizeElement createInstance(Element element) {
      return createInstance( element.getChildCount() ==  0 ? "" :
			     (String)element.getChild(0) );
   }
   
   //	-----------------------------------------------------
   //	Concrete methods of the abstract parent class(es)
   //	-----------------------------------------------------
   
   //	From the parent class 'Element'.
   //
   // Return the tag name.
   public String tagName() {
      return "BodySize";
   }
   
   //	From the Inteface class 'TargetNamespace'.
   //
   // Return the namespace this element belongs to.
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
}
