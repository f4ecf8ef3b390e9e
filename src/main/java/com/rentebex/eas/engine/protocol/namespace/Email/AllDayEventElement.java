package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AllDayEventElement extends BooleanElement
	implements TargetNamespace {
   private AllDayEventElement(boolean value) {
      super(value);
   }

   /**
    * Any nonzero integer reads as true, so "1" or "2" give true and "0" gives false. Null input
    * yields null; non-numeric text is logged and also yields null.
    */
   public static AllDayEventElement createInstance(String value) {
      if ( value != null ) {
	 try {
	    boolean allDayEvent = (Integer.parseInt(value) != 0) ? true : false;
	    return new AllDayEventElement(allDayEvent);
	 } catch ( NumberFormatException ignore ) {
	    System.err.println("Invalid AllDayEvent: " + value);
	 }
      }
      return null;
   }

   public static AllDayEventElement createInstance(Element element) {
      // An element with no children becomes "", which Integer.parseInt rejects, so the result is
      // null.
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
      return "AllDayEvent";
   }
   
   //	From the Inteface class 'TargetNamespace'.
   //
   // Return the namespace this element belongs to.
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
}
