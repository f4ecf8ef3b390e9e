/*
 * Parses one Server entry of the Autodiscover settings into its type, URL and name. They are
 * stored both as public fields and as children, in that fixed order.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * One server offered by Autodiscover: its type, URL and name.
 */
public final class ServerElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Server";

	public final TypeElement mType;
	public final UrlElement mUrl;
	public final NameElement mName;

	private ServerElement(TypeElement type, UrlElement url, NameElement name) {
		mType = type; addChild(type);
		mUrl = url; addChild(url);
		mName = name; addChild(name);
	}

	public static ServerElement createInstance(Element element) {
		TypeElement type = null;
		UrlElement url = null;
		NameElement name = null;
		for (int i = 0, n = element.getChildCount(); i < n; i++) {
			if (element.getType(i) != Element.ELEMENT) continue;
			Element child = (Element) element.getChild(i);
			String tag = child.getName();
			// TypeElement.createInstance returns the shared constant for a known type, so mType
			// can be compared with ==, as ResponseElement.getServer does.
			if (tag.equals(TypeElement.ELEMENT_TAG)) type = TypeElement.createInstance(child);
			else if (tag.equals(UrlElement.ELEMENT_TAG)) url = UrlElement.createInstance(child);
			else if (tag.equals("Name")) name = NameElement.createInstance(child);
		}
		return new ServerElement(type, url, name);
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return ELEMENT_TAG;
	}
}
