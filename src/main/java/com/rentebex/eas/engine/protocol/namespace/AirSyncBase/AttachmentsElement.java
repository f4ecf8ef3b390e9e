/*
 * Collects every Attachment child of an Attachments element into an array and exposes it both
 * directly and through the attachment-info interface. It also offers a name-and-namespace test for
 * recognising the container.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.EASAttachmentInfo;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class AttachmentsElement extends ContainerElement implements TargetNamespace {
	
	public final AttachmentElement[] mAttachment;
	
	public EASAttachmentInfo[] getAttachmentInfos() {
		// Returns the same array held in the field, not a copy; array covariance lets it serve as
		// EASAttachmentInfo[].
		return mAttachment;
	}

	private AttachmentsElement(AttachmentElement[] attach_list) {
		this.mAttachment = attach_list;
		this.addChild(attach_list);
	}
	
	public static AttachmentsElement createInstance(Element elem) {
		
		Vector<AttachmentElement> vec = new Vector<AttachmentElement>();
		
		for(int i=0, num=elem.getChildCount(); i<num; i++) {
			
			Element sub_elem = (Element)elem.getChild(i);
			
			if(sub_elem.getName().equals("Attachment") == true) {
				vec.add(AttachmentElement.createInstance(sub_elem));
			}
		}
		
		// With no Attachment children the result is a zero-length array, never null.
		return new AttachmentsElement(vec.toArray(new AttachmentElement[0]));
	}
	
	public static boolean matches(Element elem) {
		
		if(elem.getName().equals("Attachments") == true) {
			// The namespace string must equal the target namespace value followed by a colon; a
			// matching tag name in another namespace gives false.
			if(elem.getNamespace().equals(TARGET_NAMESPACE.value()+":")) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "Attachments";
	}
}
