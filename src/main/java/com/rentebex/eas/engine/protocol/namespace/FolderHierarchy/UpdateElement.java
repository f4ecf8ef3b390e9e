/*
 * Builds a typed view of one changed folder from a parsed element. createInstance walks the
 * element's children, sends each known tag to that child type's factory, and passes the four
 * results to the private constructor. The constructor stores them in public final fields and
 * registers each one as a child of this container.
 */
package com.rentebex.eas.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * A folder changed on the server (FolderSync response): its id, parent, name and type.
 */
public final class UpdateElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Update";

	public final ServerIdElement mServerId;
	public final ParentIdElement mParentId;
	public final DisplayNameElement mDisplayName;
	public final TypeElement mType;

	private UpdateElement(ServerIdElement serverId, ParentIdElement parentId, DisplayNameElement displayName,
			TypeElement type) {
		// Each field is paired with addChild, so the children always go in the fixed order server
		// id, parent id, display name, type, whatever their order in the input; a null result is
		// passed to addChild as it is.
		mServerId = serverId; addChild(serverId);
		mParentId = parentId; addChild(parentId);
		mDisplayName = displayName; addChild(displayName);
		mType = type; addChild(type);
	}

	/** Unknown tags are skipped; a missing child leaves its field null. */
	public static UpdateElement createInstance(Element element) {
		ServerIdElement serverId = null;
		ParentIdElement parentId = null;
		DisplayNameElement displayName = null;
		TypeElement type = null;
		for (int i = 0, n = element.getChildCount(); i < n; i++) {
			if (element.getType(i) != Element.ELEMENT) continue;
			Element child = (Element) element.getChild(i);
			String tag = child.getName();
			// A repeated tag overwrites the earlier value, so the last one wins.
			if (tag.equals(ServerIdElement.ELEMENT_TAG)) serverId = ServerIdElement.createInstance(child);
			else if (tag.equals(ParentIdElement.ELEMENT_TAG)) parentId = ParentIdElement.createInstance(child);
			else if (tag.equals(DisplayNameElement.ELEMENT_TAG)) displayName = DisplayNameElement.createInstance(child);
			else if (tag.equals(TypeElement.ELEMENT_TAG)) type = TypeElement.createInstance(child);
		}
		return new UpdateElement(serverId, parentId, displayName, type);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
