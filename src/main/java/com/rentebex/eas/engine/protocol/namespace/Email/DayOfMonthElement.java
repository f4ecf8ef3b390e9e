package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DayOfMonthElement extends IntegerElement
	implements TargetNamespace {
   public DayOfMonthElement(int value) {	super(value); }

   /**
    * Package-private. Null yields null; non-numeric text is logged and yields null. There is no
    * range check, so "0" or "40" is accepted.
    */
   static DayOfMonthElement createInstance(String value) {
      if ( value != null ) {
	 try {
	    int dayOfMonth = Integer.parseInt(value);
	    return new DayOfMonthElement(dayOfMonth);
	 } catch ( NumberFormatException ignore ) {
	    System.err.println("Invalid Recurrence_DayOfMonth: " + value);
	 }
      }
      return null;
   }

   public static DayOfMonthElement createInstance(Element element) {
      // An element with no children becomes "", which fails to parse, so the result is null.
      return createInstance(element.getChildCount() ==  0 ? "":
			    (String)element.getChild(0));
   }
   
   //	-----------------------------------------------------
   //	Concrete methods of the abstract parent class(es)
   //	-----------------------------------------------------
   
   //	From the parent class 'Element'.
   //
   // Return the tag name.
   public String tagName() {
      // The tag carries the "Recurrence_" prefix, unlike the class name.
      return "Recurrence_DayOfMonth";
   }
   
   //	From the Inteface class 'TargetNamespace'.
   //
   // Return the namespace this element belongs to.
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
}
