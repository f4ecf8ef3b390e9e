/*
 * Builds an Autodiscover Settings element from a parsed kXML node by turning each Server child
 * into a ServerElement, in document order.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * Settings of an Autodiscover action: the servers, in document order.
 */
public final class SettingsElement extends ContainerElement implements TargetNamespace {
	public final ServerElement[] mServer;

	private SettingsElement(ServerElement[] servers) {
		mServer = servers;
		addChild(servers);
	}

	public static SettingsElement createInstance(Element element) {
		Vector<ServerElement> servers = new Vector<ServerElement>();
		for (int i = 0, n = element.getChildCount(); i < n; i++) {
			// Text and other non-element nodes are skipped, and child elements with other tag
			// names are ignored.
			if (element.getType(i) != Element.ELEMENT) continue;
			Element child = (Element) element.getChild(i);
			if (child.getName().equals(ServerElement.ELEMENT_TAG)) servers.add(ServerElement.createInstance(child));
		}
		// A node with no Server children yields an empty array, not null.
		return new SettingsElement(servers.toArray(new ServerElement[0]));
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "Settings";
	}
}
