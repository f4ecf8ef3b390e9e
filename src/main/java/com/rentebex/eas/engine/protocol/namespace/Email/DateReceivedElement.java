/*
 * Holds a received date. When it has no value, it writes a self-closing tag instead of the
 * parent's normal output.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DateReceivedElement extends DateTimeElement
   implements TargetNamespace {
   public DateReceivedElement(String value) {
      super(value);
   }

   /**
    * Creates an element with a null value, which makeupRequestXML turns into an empty tag.
    */
   public DateReceivedElement() {
      this(null);
   }
   
   public static DateReceivedElement createInstance(Element element) {
      // An empty element passes "", not null, so parsed instances never come from the no-argument
      // path.
      return new DateReceivedElement(element.getChildCount() ==  0 ? "" :
				     (String)element.getChild(0));
   }
   
   public final StringBuffer makeupRequestXML
	                  (StringBuffer builder,
			   Namespace defaultNamepsace,Namespace[] requiredNamepsaces,
			   EASVersion version,BaseElement sibling) {
      // With no value, only the tag name qualified by the default namespace is written, as in
      // "<DateReceived/>" with any prefix that fullName adds. With a value, the parent's usual
      // output is used.
      if ( mValue == null) {
	 builder.append("<").append(fullName(defaultNamepsace)).append("/>");
      }else {
	 builder = super.makeupRequestXML(builder,
			  defaultNamepsace,requiredNamepsaces,
			  version,sibling);
      }
      
      return builder;
   }
   
   //	-----------------------------------------------------
   //	Concrete methods of the abstract parent class(es)
   //	-----------------------------------------------------
   
   //	From the parent class 'Element'.
   //
   // Return the tag name.
   public String tagName() {
      return "DateReceived";
   }
   
   //	From the Inteface class 'TargetNamespace'.
   //
   // Return the namespace this element belongs to.
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
}
