/*
 * Holds an attachment's name as plain text, taken from the first child of a kXML element. It is
 * written into requests only for protocol versions older than 12.0.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class AttNameElement extends StringElement
   implements TargetNamespace {
   public AttNameElement(String value) {
      super(value);
   }

   /**
    * An element with no children becomes an instance holding "", so this factory never returns
    * null.
    */
   public static AttNameElement createInstance(Element element) {
      return new AttNameElement(element.getChildCount() ==  0 ? "" :
				(String)element.getChild(0));
   }
   
   public final StringBuffer makeupRequestXML
	                  (StringBuffer builder,
			   Namespace defaultNamepsace,Namespace[] requiredNamepsaces,
			   EASVersion version, BaseElement sibling) {
      // From EAS_12_0 on, the builder comes back unchanged and no AttName tag is written.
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
      return "AttName";
   }
   
   //	From the Inteface class 'TargetNamespace'.
   //
   // Return the namespace this element belongs to.
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
}
