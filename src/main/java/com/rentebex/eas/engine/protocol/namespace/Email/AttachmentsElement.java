/*
 * Collects every Attachment child of a kXML element into an array of AttachmentElement and exposes
 * that array as the attachment info list.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.EASAttachmentInfo;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class AttachmentsElement extends ContainerElement
	implements TargetNamespace {
   /**
    * Returns the same array held in mAttachment, not a copy, so changes a caller makes to it are
    * seen here too.
    */
   public EASAttachmentInfo[] getAttachmentInfos() {
      return mAttachment;
   }

   public final AttachmentElement[] mAttachment;

   private AttachmentsElement(AttachmentElement[] attachment) {
      mAttachment = attachment;
      addChild(attachment);
   }

   public static AttachmentsElement createInstance(Element element) {
      Vector<AttachmentElement> attachements = new Vector<AttachmentElement>();
      // Children whose name is not "Attachment" are ignored. The ones that match keep their
      // document order.
      for ( int j = element.getChildCount(), i = 0; i < j; i++ ) {
	 Element child = (Element)element.getChild(i);
	 if ( child.getName().equals("Attachment") ) {
	    attachements.add(AttachmentElement.createInstance(child));
	 }
      }
      // With no matching children the result holds an empty array, not null.
      return new AttachmentsElement(attachements.toArray(new AttachmentElement[0]));
   }
   
   //	-----------------------------------------------------
   //	Concrete methods of the abstract parent class(es)
   //	-----------------------------------------------------
   
   //	From the parent class 'Element'.
   //
   // Return the tag name.
   public String tagName() {
      return "Attachments";
   }
   
   //	From the Inteface class 'TargetNamespace'.
   //
   // Return the namespace this element belongs to.
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
}
