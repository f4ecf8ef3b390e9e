/*
 * Wraps a folder sync exchange at the top level, with status, sync key and change list. The
 * one-argument constructor prepares a request carrying only a sync key. createInstance parses a
 * reply by scanning the children once and delegating Status, SyncKey and Changes to their parsers.
 * Both end in the three-argument constructor, which registers the children with addChild in the
 * order status, sync key, changes.
 */
package com.rentebex.eas.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

public final class FolderSyncElement
extends TopLevelElement
implements
	TargetNamespace {

	public FolderSyncElement(
			final StatusElement	status,
			final SyncKeyElement	syncKey,
			final ChangesElement	changes) {
		this.mStatus = status;
		this.addChild(this.mStatus);
		this.mSyncKey = syncKey;
		this.addChild(this.mSyncKey);
		this.mChanges = changes;
		this.addChild(this.mChanges);
	}

	public FolderSyncElement(
			SyncKeyElement	syncKey) {
		this(
				null,
				syncKey,
				null);
	}
	
	/**
	 * Missing children leave their fields null. For example, a reply with only a Status child
	 * gives a null mSyncKey and a null mChanges. Repeated tags keep the last one.
	 */
	public static FolderSyncElement createInstance(
			Element element) {
		StatusElement	status = null;
		SyncKeyElement	syncKey = null;
		ChangesElement	changes = null;
		Element			child;
		String			child_tag;
		
		final int		childCount	= element.getChildCount();
		int 			idx;
		for (idx = 0; idx < childCount; idx++) {
			child = (Element) element.getChild(idx);
			child_tag = child.getName();
			if (child_tag.equals(StatusElement.ELEMENT_TAG)) {
				status = StatusElement.createInstance(child);
				
			} else if (child_tag.equals(SyncKeyElement.ELEMENT_TAG)) {
				syncKey = SyncKeyElement.createInstance(child);
			
			} else if (child_tag.equals(ChangesElement.ELEMENT_TAG)) {
				changes = ChangesElement.createInstance(child);
			}
		}
		return new FolderSyncElement(
				status,
				syncKey,
				changes);
	}
	
	public final StatusElement	mStatus;
	public final SyncKeyElement	mSyncKey;
	public final ChangesElement	mChanges;
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public Namespace[] declaredNamespaces() {
		return null;
	}

	public String tagName() {
		return ELEMENT_TAG;
	}

	public static final String ELEMENT_TAG = "FolderSync";
}
