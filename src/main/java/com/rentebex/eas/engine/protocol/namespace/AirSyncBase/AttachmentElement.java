/*
 * Builds an attachment description from a parsed XML element by picking out its known child tags
 * into typed fields, each of which is also registered as a child of the container. Parsing and
 * construction are separate steps. The static factory fills locals from whatever children are
 * present, then the private constructor stores and registers all seven at once, so any absent tag
 * leaves its field null.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.EASAttachmentInfo;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AttachmentElement extends ContainerElement implements TargetNamespace, EASAttachmentInfo {

	public final DisplayNameElement mDisplayName;
	public final FileReferenceElement mFileReference;
	public final MethodElement mMethod;
	public final EstimatedDataSizeElement mEstimatedDataSize;
	public final ContentIdElement mContentId;
	public final ContentLocationElement mContentLocation;
	public final IsInlineElement mIsInline;
	
	/**
	 * Children are registered in this fixed order, display name first, regardless of the order the
	 * tags arrived in or the order of the parameters.
	 */
	private AttachmentElement(FileReferenceElement file_ref, 
			EstimatedDataSizeElement data_size, ContentIdElement content_id,
			ContentLocationElement content_loc, MethodElement method, 
			DisplayNameElement display_name, IsInlineElement is_inline) {
		
		this.mDisplayName = display_name;
		this.addChild(display_name);
		this.mFileReference = file_ref;
		this.addChild(file_ref);
		this.mMethod = method;
		this.addChild(method);
		this.mEstimatedDataSize = data_size;
		this.addChild(data_size);
		this.mContentId = content_id;
		this.addChild(content_id);
		this.mContentLocation = content_loc;
		this.addChild(content_loc);
		this.mIsInline = is_inline;
		this.addChild(is_inline);
	}
	
	/**
	 * Package-private, so it is reached through the attachments list parser in this package rather
	 * than by outside callers.
	 */
	static AttachmentElement createInstance(Element elem) {
		
		DisplayNameElement display_name = null;
		FileReferenceElement file_ref = null;
		MethodElement method = null;
		EstimatedDataSizeElement data_size = null;
		ContentIdElement content_id = null;
		ContentLocationElement content_loc = null;
		IsInlineElement is_inline = null;
		
		for(int i=0, num=elem.getChildCount(); i<num; i++) {
			
			// Every child is cast to Element, so the loop expects the attachment to contain only
			// element children.
			Element sub_elem = (Element)elem.getChild(i);
			String sub_tag = sub_elem.getName();
			
			// Tag names are compared exactly and without a namespace check. Unknown tags are
			// skipped, and if a tag repeats, the later one overwrites the earlier.
			if(sub_tag.equals("FileReference")) {
				file_ref = FileReferenceElement.createInstance(sub_elem);
			} else if(sub_tag.equals("EstimatedDataSize")) {
				data_size = EstimatedDataSizeElement.createInstance(sub_elem);
			} else if(sub_tag.equals("ContentId")) {
				content_id = ContentIdElement.createInstance(sub_elem);
			} else if(sub_tag.equals("ContentLocation")) {
				content_loc = ContentLocationElement.createInstance(sub_elem);
			} else if(sub_tag.equals("Method")) {
				method = MethodElement.createInstance(sub_elem);
			} else if(sub_tag.equals("DisplayName")) {
				display_name = DisplayNameElement.createInstance(sub_elem);
			} else if(sub_tag.equals("IsInline")) {
				is_inline = IsInlineElement.createInstance(sub_elem);
			}
		}
		
		return new AttachmentElement(file_ref, data_size, content_id, 
				content_loc, method, display_name, is_inline);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "Attachment";
	}
}
