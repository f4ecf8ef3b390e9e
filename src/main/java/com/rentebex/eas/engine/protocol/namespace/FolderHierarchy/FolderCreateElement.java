/*
 * Serves both directions of a folder creation exchange as a top-level element. The public
 * constructor builds a request from a sync key, parent id, display name and type, leaving status
 * and server id null. createInstance reads a reply and fills only status, sync key and server id.
 * Both funnel into the six-argument constructor, which assigns each public final field and
 * registers it with addChild in the order status, sync key, server id, parent id, display name,
 * type.
 */
package com.rentebex.eas.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

public final class FolderCreateElement
extends	TopLevelElement
implements
	TargetNamespace {

	private FolderCreateElement(
			final StatusElement		status,
			final SyncKeyElement	syncKey,
			final ServerIdElement	serverId,
			final ParentIdElement	parentId,
			final DisplayNameElement displayName,
			final TypeElement		type) {
		this.mStatus = status;
		this.addChild(this.mStatus);
		this.mSyncKey = syncKey;
		this.addChild(this.mSyncKey);
		this.mServerId = serverId;
		this.addChild(this.mServerId);
		this.mParentId = parentId;
		this.addChild(this.mParentId);
		this.mDisplayName = displayName;
		this.addChild(this.mDisplayName);
		this.mType = type;
		this.addChild(this.mType);
	}

	public FolderCreateElement(
			final SyncKeyElement	syncKey,
			final ParentIdElement	parentId,
			final DisplayNameElement displayName,
			final TypeElement		type) {
		this(
				null,
				syncKey,
				null,
				parentId,
				displayName,
				type);
	}
	
	/**
	 * Reply form: parent id, display name and type stay null.
	 */
	private FolderCreateElement(
			final StatusElement		status,
			final SyncKeyElement	syncKey,
			final ServerIdElement	serverId) {
		this(
				status,
				syncKey,
				serverId,
				null,
				null,
				null);
	}
	
	public static FolderCreateElement createInstance(
			final Element element) {
		StatusElement		status		= null;
		SyncKeyElement		syncKey		= null;
		ServerIdElement		serverId	= null;
		
		Element				child;
		String				child_tag;
		
		final int		childCount		= element.getChildCount();
		int 			idx;
		// ParentId, DisplayName and Type children in the input are not read, and unmatched tags
		// are skipped. A repeated tag keeps its last value.
		for (idx = 0; idx < childCount; idx++) {
			child = (Element) element.getChild(idx);
			child_tag = child.getName();
			if (child_tag.equals(StatusElement.ELEMENT_TAG)) {
				status = StatusElement.createInstance(child);
				
			} else if (child_tag.equals(SyncKeyElement.ELEMENT_TAG)) {
				syncKey = SyncKeyElement.createInstance(child);
			
			} else if (child_tag.equals(ServerIdElement.ELEMENT_TAG)) {
				serverId = ServerIdElement.createInstance(child);
			}
		}
		return new FolderCreateElement(
				status,
				syncKey,
				serverId);
	}
	
	public final StatusElement	mStatus;
	public final SyncKeyElement	mSyncKey;
	public final ServerIdElement mServerId;
	public final ParentIdElement mParentId;
	public final DisplayNameElement mDisplayName;
	public final TypeElement	mType;
	
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public Namespace[] declaredNamespaces() {
		return null;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	public static final String ELEMENT_TAG = "FolderCreate";
}
