/*
 * Maps the numeric busy status 0 to 3 onto four shared constants. Null or any other input gives
 * null; every case except null also prints a message to standard error.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class BusyStatusElement extends EnumerationElement
	implements TargetNamespace {
   /**
    * Declaration order differs from numeric order. The switch below decides which value maps to
    * which constant.
    */
   public final static BusyStatusElement BUSY = new BusyStatusElement(2,"Busy");
   public final static BusyStatusElement FREE = new BusyStatusElement(0,"Free");
   public final static BusyStatusElement TENTATIVE = new BusyStatusElement(1,"Tentative");
   public final static BusyStatusElement OUT_OF_OFFICE = new BusyStatusElement(3,"Out of Office (OOF)");
   
   private BusyStatusElement(int value, String description) {
      super(value, description);
   }

   /**
    * Returns null silently for null input. For example, "2" returns BUSY, while "7" parses but
    * matches no case and so falls through to the message.
    */
   public static BusyStatusElement createInstance(String parsedlong) {
      if ( parsedlong != null ) {
	 try {
	    int value = Integer.parseInt(parsedlong);
	    switch ( value ) {
	    case 0:
	       return FREE;
	    case 1:
	       return TENTATIVE;
	    case 2:
	       return BUSY;
	    case 3:
	       return OUT_OF_OFFICE;
	    }
	 } catch ( NumberFormatException ignore ) { }
	 // Reached both for numbers outside 0 to 3 and for text that does not parse.
	 System.err.println("Invalid BusyStatus: " + parsedlong);
      }
      return null;
   }

   public static BusyStatusElement createInstance(Element element) {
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
      // The tag name is "IntDBusyStatus", not the class name, and serialisation uses this string.
      return "IntDBusyStatus";
   }
   
   //	From the Inteface class 'TargetNamespace'.
   //
   // Return the namespace this element belongs to.
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
}
