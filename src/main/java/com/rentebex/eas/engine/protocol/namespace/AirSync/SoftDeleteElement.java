/*
 * Builds a SoftDelete element from a parsed kdom element. Its ServerId is kept as a public field
 * and also as the container's single child, so it prints and can be written back out.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * An item the server no longer keeps in the synchronized window (e.g. older than the filter).
 */
public final class SoftDeleteElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "SoftDelete";

	public final ServerIdElement mServerId;

	private SoftDeleteElement(ServerIdElement serverId) {
		mServerId = serverId;
		addChild(serverId);
	}

	public static SoftDeleteElement createInstance(Element element) {
		ServerIdElement serverId = null;
		for (int i = 0, n = element.getChildCount(); i < n; i++) {
			if (element.getType(i) != Element.ELEMENT) continue;
			Element child = (Element) element.getChild(i);
			// Only element children named ServerId count, because text nodes are skipped by the
			// type check. If ServerId repeats, the last one wins.
			if (child.getName().equals("ServerId")) serverId = ServerIdElement.createInstance(child);
		}
		// With no ServerId child the field stays null and addChild skips it, which leaves an empty
		// container.
		return new SoftDeleteElement(serverId);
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
