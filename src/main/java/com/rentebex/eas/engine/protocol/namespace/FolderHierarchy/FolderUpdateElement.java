/*
 * Represents a folder update exchange as a top-level element; unlike the create form, it has no
 * type child. The four-argument public constructor builds a request from sync key, server id,
 * parent id and display name, with status null. createInstance parses a reply and reads only
 * Status and SyncKey, leaving the other three fields null. Every path reaches the five-argument
 * constructor, which assigns each field and registers it with addChild in the order status, sync
 * key, server id, parent id, display name.
 */
package com.rentebex.eas.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

public final class FolderUpdateElement
extends TopLevelElement
implements
	TargetNamespace {

	private FolderUpdateElement(
			final StatusElement		status,
			final SyncKeyElement	syncKey,
			final ServerIdElement	serverId,
			final ParentIdElement	parentId,
			final DisplayNameElement displayName) {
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
	}

	public FolderUpdateElement(
			final SyncKeyElement	syncKey,
			final ServerIdElement	serverId,
			final ParentIdElement	parentId,
			final DisplayNameElement displayName) {
		this(
				null,
				syncKey,
				serverId,
				parentId,
				displayName);
	}
	
	/**
	 * Reply form, used by createInstance.
	 */
	private FolderUpdateElement(
			final StatusElement		status,
			final SyncKeyElement	syncKey) {
		this(
				status,
				syncKey,
				null,
				null,
				null);
	}
	
	public static FolderUpdateElement createInstance(
			final Element element) {
		StatusElement		status		= null;
		SyncKeyElement		syncKey		= null;
		
		Element				child;
		String				child_tag;
		
		final int		childCount	= element.getChildCount();
		int 			idx;
		
		// Unmatched tags are skipped, including any ServerId, ParentId or DisplayName. A repeated
		// tag keeps its last value.
		for (idx = 0; idx < childCount; idx++) {
			child = (Element) element.getChild(idx);
			child_tag = child.getName();
			if (child_tag.equals(StatusElement.ELEMENT_TAG)) {
				status = StatusElement.createInstance(child);
				
			} else if (child_tag.equals(SyncKeyElement.ELEMENT_TAG)) {
				syncKey = SyncKeyElement.createInstance(child);
			}
		}
		return new FolderUpdateElement(
				status,
				syncKey);
	}
	
	public final StatusElement	mStatus;
	public final SyncKeyElement	mSyncKey;
	public final ServerIdElement mServerId;
	public final ParentIdElement mParentId;
	public final DisplayNameElement mDisplayName;
	
	@Override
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

	public static final String ELEMENT_TAG = "FolderUpdate";
}
