package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.Eas;
import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Message body kept as a string.
 */
public final class BodyElement extends StringElement
   implements TargetNamespace {
   public BodyElement(String utf8_textbuf) {
      super(utf8_textbuf);
   }

   public static BodyElement createInstance(Element element) {
      // An element with no children gives an empty body rather than null.
      return new BodyElement(element.getChildCount() ==  0 ? "" :
			     (String)element.getChild(0));
   }

   public final StringBuffer makeupRequestXML
	                  (StringBuffer builder,
			   Namespace defaultNamepsace,Namespace[] requiredNamepsaces,
			   EASVersion version, BaseElement sibling) {
      // Written only for versions earlier than EAS_12_0. From EAS_12_0 on, nothing is appended and
      // the builder is returned as is.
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
      return "Body";
   }
   
   //	From the Inteface class 'TargetNamespace'.
   //
   // Return the namespace this element belongs to.
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }

   //	From the parent class 'BaseElement'.
   //
   // Return a very brief summary about this instance in string format.
   public String outline() {
      // The body text is never shown in summaries. Verbose logging gives a placeholder, and
      // otherwise the result is null.
      return Eas.VERBOSE_LOG ? " ... (omitted) ... " : null;
   }
}
