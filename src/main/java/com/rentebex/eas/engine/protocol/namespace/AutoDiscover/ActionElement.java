/*
 * Parsed form of an AutoDiscover Action, holding an optional Settings, Redirect and Error child
 * read from a kXML DOM node. The static factory walks the node's children and hands each
 * recognised tag to that type's own factory. The private constructor then stores the results and
 * registers them as children.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ActionElement extends ContainerElement implements
		TargetNamespace {

	public final SettingsElement mSettings;

	public final RedirectElement mRedirect;

	public final ErrorElement mError;

	/**
	 * addChild is called in the fixed order settings, redirect, error, whatever order the tags had
	 * in the source, and each argument may be null.
	 */
	private ActionElement(SettingsElement settings, RedirectElement redirect,
			ErrorElement error) {
		mSettings = settings;
		addChild(mSettings);
		mRedirect = redirect;
		addChild(mRedirect);
		mError = error;
		addChild(mError);
	}

	public static ActionElement createInstance(Element element) {
		SettingsElement settings = null;
		RedirectElement redirect = null;
		ErrorElement error = null;
		// Only element nodes are examined, so text between tags is skipped, and unrecognised tags
		// are ignored. If a tag appears twice, the later one overwrites the earlier. A tag that
		// never appears leaves its field null.
		for (int i = 0, n = element.getChildCount(); i < n; i++) {
			if (element.getType(i) == Element.ELEMENT) {
				Element child = (Element) element.getChild(i);
				String child_tag = child.getName();
				if (child_tag.equals("Settings")) {
					settings = SettingsElement.createInstance(child);
				} else if (child_tag.equals("Redirect")) {
					redirect = RedirectElement.createInstance(child);
				} else if (child_tag.equals("Error")) {
					error = ErrorElement.createInstance(child);
				}
			}
		}
		return new ActionElement(settings, redirect, error);
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "Action";
	}
}
