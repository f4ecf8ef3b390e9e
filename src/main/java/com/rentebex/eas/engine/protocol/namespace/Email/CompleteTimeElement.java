package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class CompleteTimeElement extends DateTimeElement
   implements TargetNamespace {
   private CompleteTimeElement(String utc_time) {
      super(utc_time);
   }
   
    /**
     * Null yields null. Any other text is handed to the parent as is, with no format check here.
     */
    public static CompleteTimeElement createInstance(String utc_time) {
       return ( utc_time != null ? new CompleteTimeElement(utc_time) : null );
    }
   
   public static CompleteTimeElement createInstance(Element element) {
      // An element with no children passes "" rather than null, so an instance is still created.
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
      return "CompleteTime";
   }
   
   //	From the Inteface class 'TargetNamespace'.
   //
   // Return the namespace this element belongs to.
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
}
