/*
 * Models one Delete entry of a change list, which carries only a server id. Both the string
 * constructor and the parser reach the private constructor, which stores the id and registers it
 * as the sole child.
 */
package com.rentebex.eas.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DeleteElement
extends ContainerElement
implements
	TargetNamespace {

	private DeleteElement(
			final ServerIdElement	serverId) {
		this.mServerId = serverId;
		this.addChild(this.mServerId);
	}
	
	public DeleteElement(
			final String	serverId) {
		// A null id leaves mServerId null.
		this((serverId != null) ? new ServerIdElement(serverId) : null);
	}
	
	public static DeleteElement createInstance(
			final Element element) {
		ServerIdElement				serverId = null;
		final int		childCount	= element.getChildCount();
		int 			idx;
		Element			child;
		String			child_tag;
		// Only ServerId children are read. If several appear the last one is kept, and with none
		// the element still builds with a null id.
		for (idx = 0; idx < childCount; idx++) {
			child = (Element) element.getChild(idx);
			child_tag = child.getName();
			if (child_tag.equals(ServerIdElement.ELEMENT_TAG)) {
				serverId = ServerIdElement.createInstance(child);
			}
		}
		return new DeleteElement(
				serverId);
	}
	
	public final ServerIdElement	mServerId;
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	public static final String ELEMENT_TAG = "Delete";
}
