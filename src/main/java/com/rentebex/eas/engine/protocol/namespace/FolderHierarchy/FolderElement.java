/*
 * Models one folder entry of a folder listing, with server id, parent id, display name and type.
 * Only createInstance builds it. It scans the children of a kXML element once, hands each known
 * tag to the matching type's parser, and passes the results to the private constructor. That
 * constructor stores them and registers them with addChild in a fixed order.
 */
package com.rentebex.eas.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class FolderElement
extends ContainerElement
implements
	TargetNamespace  {

	private FolderElement(
			final ServerIdElement		serverId,
			final ParentIdElement		parentId,
			final DisplayNameElement	displayName,
			final TypeElement			type) {
		this.mServerId = serverId;
		this.addChild(this.mServerId);

		this.mParentId = parentId;
		this.addChild(this.mParentId);

		this.mDisplayName = displayName;
		this.addChild(this.mDisplayName);

		this.mType = type;
		this.addChild(this.mType);
	}

	/**
	 * Package-private, so only code in this package can create folder entries.
	 */
	static FolderElement createInstance(
			final Element element) {
		ServerIdElement				serverId	= null;
		ParentIdElement				parentId	= null;
		DisplayNameElement			displayName	= null;
		TypeElement					type		= null;

		final int		childCount	= element.getChildCount();
		int 			idx;
		Element			child;
		String			child_tag;
		
		// Unlike AddElement, a missing DisplayName is not replaced; it stays null, as do any other
		// absent fields. Repeated tags keep the last value, and unknown tags are skipped.
		for (idx = 0; idx < childCount; idx++) {
			child = (Element) element.getChild(idx);
			child_tag = child.getName();
			if (child_tag.equals(ServerIdElement.ELEMENT_TAG)) {
				serverId = ServerIdElement.createInstance(child);

			} else if (child_tag.equals(ParentIdElement.ELEMENT_TAG)) {
				parentId = ParentIdElement.createInstance(child);

			} else if (child_tag.equals(DisplayNameElement.ELEMENT_TAG)) {
				displayName = DisplayNameElement.createInstance(child);

			} else if (child_tag.equals(TypeElement.ELEMENT_TAG)) {
				type = TypeElement.createInstance(child);
			}
		}
		return new FolderElement(
				serverId,
				parentId,
				displayName,
				type);
	}
	
	public final ServerIdElement		mServerId;
	public final ParentIdElement		mParentId;
	public final DisplayNameElement		mDisplayName;
	public final TypeElement			mType;
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
	
	public static final String ELEMENT_TAG = "Folder";
}
