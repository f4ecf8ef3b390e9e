/*
 * Parses an attachment's size from element text into an integer element. Bad input gives null. The
 * size is written into requests only for protocol versions older than 12.0.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AttSizeElement extends IntegerElement
   implements TargetNamespace {
   private AttSizeElement(int size) {
      super(size);
   }

   /**
    * A null value returns null with no message. For example, "2048" gives a size of 2048, while ""
    * or "2.5" fail to parse.
    */
   public static AttSizeElement createInstance(String value) {
      if ( value != null ) {
	 try {
	    return new AttSizeElement(Integer.parseInt(value));
	 } catch ( NumberFormatException ignore ) { }
	 // This line is reached only when parsing failed, because a successful parse has already
	 // returned.
	 System.err.println("Invalid AttSize: " + value);
      }
      return null;
   }

   public static AttSizeElement createInstance(Element element) {
      // An element with no children passes "", which fails to parse, so the result is null after a
      // message.
      return createInstance(element.getChildCount() ==  0 ? "" :
			    (String)element.getChild(0));
   }
   
   public final StringBuffer makeupRequestXML
	                  (StringBuffer builder,
			   Namespace defaultNamepsace,Namespace[] requiredNamepsaces,
			   EASVersion version, BaseElement sibling) {
      // The parent writes the tag only when the version sorts before EAS_12_0. Otherwise the
      // builder is returned unchanged.
      return ( version.compareTo(EASVersion.EAS_12_0) < 0 ?
	       super.makeupRequestXML
	           (builder,defaultNamepsace,requiredNamepsaces,
		    version,sibling) : builder
	     );
   }
   
   //	-----------------------------------------------------
   //	Concrete methods of the abstract parent class(es)
   //	-----------------------------------------------------
   
   //	From the parent class 'Element'.
   //
   // Return the tag name.
   public String tagName() {
      return "AttSize";
   }
   
   //	From the Inteface class 'TargetNamespace'.
   //
   // Return the namespace this element belongs to.
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
}
