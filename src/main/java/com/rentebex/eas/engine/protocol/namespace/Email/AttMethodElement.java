/*
 * Reads and writes the AttMethod value of an attachment. Each value from 1 to 6 maps to one of six
 * shared constants. Parsing runs from a kXML element, through the text parser, to the integer
 * switch. Any value that cannot be placed prints a message to standard error and comes back as
 * null. The value is written into requests only for protocol versions older than 12.0.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AttMethodElement extends EnumerationElement
	implements TargetNamespace {
   /**
    * Parsing always hands back one of these constants, so callers can compare results by
    * reference.
    */
   public final static AttMethodElement
	     REGULAR_ATTACHMENT = new AttMethodElement
		(1, "The attachment is a regular attachment."+
		 " This is the most common value.");
   public final static AttMethodElement
	     RESERVED_1 = new AttMethodElement
		(2, "Do not use.");
   public final static AttMethodElement
	     RESERVED_2 = new AttMethodElement
		(3, "Do not use.");
   public final static AttMethodElement
	     RESERVED_3 = new AttMethodElement
		(4, "Do not use.");
   public final static AttMethodElement
	     ATTACH_EMBEDDED_MSG = new AttMethodElement
		(5, "Indicates that the attachment is an e-mail message,"+
		 " and the attachment file has an .eml extension.");
   public final static AttMethodElement
	     ATTACH_OLE = new AttMethodElement
		(6, "Indicates that the attachment is an embedded OLE object, "+
		 "such as an inline image.");
   
   private AttMethodElement(int value, String description) {
      super(value, description);
   }

   /**
    * For example, 5 returns ATTACH_EMBEDDED_MSG, while 0 or 7 fall to the default branch, print a
    * message and return null.
    */
   private static AttMethodElement getInstance(int value) {
      switch ( value ) {
      case 1:
	 return REGULAR_ATTACHMENT;
      case 2:
	 return RESERVED_1;
      case 3:
	 return RESERVED_2;
      case 4:
	 return RESERVED_3;
      case 5:
	 return ATTACH_EMBEDDED_MSG;
      case 6:
	 return ATTACH_OLE;
      default:
	 System.err.println("Unknown AttMethod: " + value);
	 return null;
      }
   }

   /**
    * parseInt throws NumberFormatException for a null or non-numeric string, so both cases end
    * here with a message and null.
    */
   public static AttMethodElement getInstance(String parsedlong) {
      try {
	 return getInstance(Integer.parseInt(parsedlong));
      } catch ( NumberFormatException ignore ) {
	 System.err.println("Unknown AttMethod: " + parsedlong);
      }
      return null;
   }

   /**
    * An element with no children yields "", which fails to parse and so gives null. A non-empty
    * element must have text as its first child for the String cast to hold.
    */
   public static AttMethodElement createInstance(Element element) {
      return getInstance( (element.getChildCount() ==  0 ? "" :
			   (String)element.getChild(0)) );
   }

   public final StringBuffer makeupRequestXML
	                  (StringBuffer builder,
			   Namespace defaultNamepsace,Namespace[] requiredNamepsaces,
			   EASVersion version, BaseElement sibling) {
      // For versions that sort before EAS_12_0 the parent writes the element. From 12.0 on, the
      // builder is returned untouched and no AttMethod tag appears in the request.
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
      return "AttMethod";
   }
   
   //	From the Inteface class 'TargetNamespace'.
   //
   // Return the namespace this element belongs to.
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
}
