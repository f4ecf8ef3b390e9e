/*
 * Parses one Autodiscover Response into its culture, user, action and error parts, and lets
 * callers pick a server out of the action's settings by type.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * One Autodiscover response: culture, user, the action (settings, redirect or error) or an error.
 */
public final class ResponseElement extends ContainerElement implements TargetNamespace {
	public final CultureElement mCulture;
	public final UserElement mUser;
	public final ActionElement mAction;
	public final ErrorElement mError;

	private ResponseElement(CultureElement culture, UserElement user, ActionElement action, ErrorElement error) {
		// Children enter the tree in this fixed order, whatever their order in the XML, and
		// addChild skips any null part.
		mCulture = culture; addChild(culture);
		mUser = user; addChild(user);
		mAction = action; addChild(action);
		mError = error; addChild(error);
	}

	public static ResponseElement createInstance(Element element) {
		CultureElement culture = null;
		UserElement user = null;
		ActionElement action = null;
		ErrorElement error = null;
		for (int i = 0, n = element.getChildCount(); i < n; i++) {
			if (element.getType(i) != Element.ELEMENT) continue;
			Element child = (Element) element.getChild(i);
			String tag = child.getName();
			// Elements with any other name are ignored, and a repeated part keeps only the last
			// one parsed.
			if (tag.equals("Culture")) culture = CultureElement.createInstance(child);
			else if (tag.equals(UserElement.ELEMENT_TAG)) user = UserElement.createInstance(child);
			else if (tag.equals("Action")) action = ActionElement.createInstance(child);
			else if (tag.equals("Error")) error = ErrorElement.createInstance(child);
		}
		return new ResponseElement(culture, user, action, error);
	}

	/** The first server of the given type in the action's settings, or null. */
	public ServerElement getServer(TypeElement type) {
		// A missing level anywhere on the way to the server list gives null rather than an
		// exception.
		if (mAction == null || mAction.mSettings == null || mAction.mSettings.mServer == null) return null;
		for (ServerElement server : mAction.mSettings.mServer) {
			// This compares by identity. It matches the shared TypeElement constants such as
			// MOBILE_SYNC, but an unknown type is parsed into its own instance and never equals a
			// different instance with the same text.
			if (server.mType == type) return server;
		}
		return null;
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "Response";
	}
}
