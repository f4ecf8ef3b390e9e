/*
 * Holds a UserDisplayName string in the Settings namespace, built like UserAgentElement from a
 * string or a kxml2 DOM element. It is written into request XML only from EAS_14_1 onward.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class UserDisplayNameElement extends StringElement implements
		TargetNamespace {
	public static final String ELEMENT_TAG = "UserDisplayName";

	private UserDisplayNameElement(String value) {
		super(value);
	}

	public static UserDisplayNameElement createInstance(String value) {
		UserDisplayNameElement obj;
		// A null value gives a null result, so callers must handle a missing display name
		// themselves.
		if (value != null) {
			obj = new UserDisplayNameElement(value);
		} else {
			obj = null;
		}
		return obj;
	}

	public static UserDisplayNameElement createInstance(Element element) {
		// With no child nodes the text is taken as empty, so a parsed element is never null. A
		// non-text first child makes the cast fail.
		return createInstance(element.getChildCount() > 0 ? (String) element
				.getChild(0) : "");
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer xml,
			Namespace defaultNamespace, Namespace[] declaredNamespace,
			EASVersion version, BaseElement parentElement) {
		// The gate is EAS_14_1 rather than UserAgent's EAS_14_0, so any version ordered before
		// EAS_14_1 gets back the untouched buffer.
		return (version.compareTo(EASVersion.EAS_14_1) >= 0) ? super
				.makeupRequestXML(xml, defaultNamespace, declaredNamespace,
						version, parentElement) : xml;
	}

	@Override
	public Namespace targetNamespace() {
		return Namespace.SETTINGS;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
