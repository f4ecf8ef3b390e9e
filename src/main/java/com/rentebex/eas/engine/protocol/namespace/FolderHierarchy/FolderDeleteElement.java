/*
 * Represents a folder deletion exchange as a top-level element holding status, sync key and server
 * id. The public constructor prepares a request with status null. createInstance parses a reply
 * and reads only Status and SyncKey children, so the server id of a parsed instance is always
 * null. All paths end in the three-argument constructor, which sets each field and registers it
 * with addChild in that order.
 */
package com.rentebex.eas.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

public final class FolderDeleteElement
extends	TopLevelElement
implements	 
	TargetNamespace {

	private FolderDeleteElement(
			final StatusElement		status,
			final SyncKeyElement	syncKey,
			final ServerIdElement	serverId) {
		this.mStatus = status;
		this.addChild(this.mStatus);
		this.mSyncKey = syncKey;
		this.addChild(this.mSyncKey);
		this.mServerId = serverId;
		this.addChild(this.mServerId);
	}

	public FolderDeleteElement(
			final SyncKeyElement	syncKey,
			final ServerIdElement	serverId) {
		this(
				null,
				syncKey,
				serverId);
	}
	
	/**
	 * Reply form, used only by createInstance.
	 */
	private FolderDeleteElement(
			final StatusElement		status,
			final SyncKeyElement	syncKey) {
		this(
				status,
				syncKey,
				null);
	}
	
	public static FolderDeleteElement createInstance(
			final Element element) {
		StatusElement		status	= null;
		SyncKeyElement		syncKey	= null;
		
		Element				child;
		String				child_tag;
		
		final int		childCount	= element.getChildCount();
		int 			idx;
		// Unknown tags are skipped, and a repeated Status or SyncKey keeps its last value.
		for (idx = 0; idx < childCount; idx++) {
			child = (Element) element.getChild(idx);
			child_tag = child.getName();
			if (child_tag.equals(StatusElement.ELEMENT_TAG)) {
				status = StatusElement.createInstance(child);
				
			} else if (child_tag.equals(SyncKeyElement.ELEMENT_TAG)) {
				syncKey = SyncKeyElement.createInstance(child);
			}
		}
		return new FolderDeleteElement(
				status,
				syncKey);
	}
	
	public final StatusElement	mStatus;
	public final SyncKeyElement mSyncKey;
	public final ServerIdElement mServerId;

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

	public static final String ELEMENT_TAG = "FolderDelete";
}
