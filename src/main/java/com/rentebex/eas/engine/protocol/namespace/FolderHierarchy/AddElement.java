/*
 * Models one Add entry of a folder-hierarchy change list: a server id, parent id, display name and
 * type, each held as a typed child element. Instances come either from plain strings through the
 * public constructor or from a parsed kXML element through createInstance. Both paths end in the
 * private constructor, which stores each child in a public final field and registers it with
 * addChild in the fixed order server id, parent id, display name, type.
 */
package com.rentebex.eas.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AddElement
extends ContainerElement
implements
	TargetNamespace {

	private AddElement(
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

	public AddElement(
			final String serverId,
			final String parentId,
			final String displayName,
			final String type) {
		this(
				(serverId != null) 		? new ServerIdElement(serverId) 		: null,
				(parentId != null) 		? new ParentIdElement(parentId) 		: null,
				(displayName != null) 	? new DisplayNameElement(displayName) 	: null,
				(type != null) 			? TypeElement.getInstance(Integer.parseInt(type)) 	: null);
	}

	public static AddElement createInstance(
			final Element element) {
		ServerIdElement				serverId		= null;
		ParentIdElement				parentId		= null;
		DisplayNameElement			displayName		= null;
		TypeElement					type			= null;

		final int		childCount	= element.getChildCount();
		int 			idx;
		Element			child;
		String			child_tag;
		// Children with other tags are skipped, and a repeated tag keeps only its last occurrence.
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
		// Only a missing DisplayName tag triggers the fallback; a DisplayName that is present but
		// empty keeps its empty value.
		if (displayName == null) {
			/*
			 * Fall back to a default name when no display name was sent.
			 */
			displayName = new DisplayNameElement("Untitled");
		}
		return new AddElement(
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

	public static final String ELEMENT_TAG = "Add";
}
