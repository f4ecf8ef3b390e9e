/*
 * Builds one attachment entry from a kXML Attachment element. It scans the element's children by
 * tag name, builds the matching typed child for each, and keeps each one both in a public final
 * field and in the container's child list.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.EASAttachmentInfo;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AttachmentElement extends ContainerElement
	implements EASAttachmentInfo,TargetNamespace {
   public final AttMethodElement mAttMethod;
   public final AttSizeElement mAttSize;
   public final DisplayNameElement mDisplayName;
   
   public final AttNameElement mAttName;
   public final AttOidElement mContentId;
   
   /**
    * Children are added in the order method, size, display name, name, AttOId, whatever order the
    * input used. Any argument may be null when its tag was absent.
    */
   private AttachmentElement(AttNameElement attrName,AttSizeElement attSize,AttOidElement attOid,
			     AttMethodElement attMethod,DisplayNameElement displayName) {
      mAttMethod = attMethod;
      addChild(attMethod);
      
      mAttSize = attSize;
      addChild(attSize);

      mDisplayName = displayName;
      addChild(displayName);

      mAttName = attrName;
      addChild(attrName);

      mContentId = attOid;
      addChild(attOid);
   }

   public static AttachmentElement createInstance(Element element) {
      AttMethodElement attMethodElement = null;
      AttSizeElement attSizeElement = null;
      DisplayNameElement displayNameElement = null;
      AttNameElement attNameElement = null;
      AttOidElement attOidElement = null;
      // Each child is cast to Element, so this loop assumes every child node is an element.
      for ( int j = element.getChildCount(), i = 0; i < j; i++ ) {
	 Element child = (Element)element.getChild(i);
	 String child_tag = child.getName();
	 // When a tag appears twice, the later child overwrites the earlier one. Tags not listed here
	 // are skipped.
	 if ( child_tag.equals("AttName") ) {
	    attNameElement = AttNameElement.createInstance(child);
	 } else  if ( child_tag.equals("AttSize") ) {
	    attSizeElement = AttSizeElement.createInstance(child);
	 } else  if ( child_tag.equals("AttOId") ) {
	    attOidElement = AttOidElement.createInstance(child);
	 } else  if ( child_tag.equals("AttMethod") ) {
	    attMethodElement = AttMethodElement.createInstance(child);
	 } else  if ( child_tag.equals("DisplayName") ) {
	    displayNameElement = DisplayNameElement.createInstance(child);
	 }
      }
      
      // Parts that were never seen reach the constructor as null. Parts whose text did not parse
      // (AttMethod, AttSize) also reach it as null, because their factories return null.
      return new AttachmentElement
	 (attNameElement,attSizeElement,attOidElement,attMethodElement,displayNameElement);
   }
   
   //	-----------------------------------------------------
   //	Concrete methods of the abstract parent class(es)
   //	-----------------------------------------------------
   
   //	From the parent class 'Element'.
   //
   // Return the tag name.
   public String tagName() {
      return "Attachment";
   }
   
   //	From the Inteface class 'TargetNamespace'.
   //
   // Return the namespace this element belongs to.
   public Namespace targetNamespace() { return TARGET_NAMESPACE; }
}
